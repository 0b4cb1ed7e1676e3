/*
 * Plays the launcher under Robolectric: launch starts the manifest's launcher activity with the
 * device and update flag as extras. main passes its arguments through a system property to the
 * start test, which builds a SensorStandIn, launches, advances the clock by REBOOT_MILLIS and
 * prints the screen.
 */
package app.com.arresto.arresto_connect.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.com.arresto.arresto_connect.R;
import app.com.arresto.arresto_connect.ui.activities.BaseActivity;
import app.com.arresto.arresto_connect.ui.modules.sensor.DiscoveredBluetoothDevice;
import app.com.arresto.arresto_connect.ui.modules.sensor.ui.DataViewFragment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Host stand-in: starts the app as Android would, under Robolectric, with SensorStandIn answering.
 * Arguments: [data|update] [device name] [battery level|none] [characteristic text ...].
 */
@RunWith(RobolectricTestRunner.class)
public class SensorStart {
    static final UUID SENSOR_SERVICE = UUID.fromString("82440000-1b1f-44ae-a8d4-e21124061c60");

    public static void main(String[] args) {
        System.setProperty("sensor.start", String.join("\n", args));
        Result result = JUnitCore.runClasses(SensorStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the manifest's launcher activity for the sensor's device. */
    public static Activity launch(SensorStandIn sensor, boolean update) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(DataViewFragment.EXTRA_DEVICE, new DiscoveredBluetoothDevice(sensor.device))
                .putExtra(BaseActivity.EXTRA_DFU, update);
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String arg(String[] args, int index, String fallback) {
        return index < args.length && !args[index].isEmpty() ? args[index] : fallback;
    }

    @Test
    public void start() throws ClassNotFoundException {
        String[] args = System.getProperty("sensor.start", "").split("\n");
        boolean update = arg(args, 0, "data").equals("update");
        SensorStandIn sensor = new SensorStandIn("C0:FF:EE:00:00:01", arg(args, 1, "Arresto"));
        // An empty or missing argument means the default of 87; only "none" leaves out the battery
        // service.
        if (!arg(args, 2, "87").equals("none")) {
            sensor.battery(Integer.parseInt(arg(args, 2, "87")));
        }
        String[] texts = args.length > 3 ? Arrays.copyOfRange(args, 3, args.length) : new String[] {"Serial 0042", "Firmware 1.0"};
        for (int i = 0; i < texts.length; i++) {
            sensor.characteristic(SENSOR_SERVICE, UUID.fromString(String.format("824401%02x-1b1f-44ae-a8d4-e21124061c60", i)),
                    BluetoothGattCharacteristic.PROPERTY_READ, texts[i].getBytes(StandardCharsets.UTF_8));
        }
        if (update) {
            sensor.characteristic(SensorStandIn.DFU_SERVICE, SensorStandIn.DFU_CONTROL,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[0]);
        }
        Activity activity = launch(sensor, update);
        ShadowLooper.idleMainLooper(SensorStandIn.REBOOT_MILLIS, TimeUnit.MILLISECONDS);

        System.out.println("device_tv: " + ((TextView) activity.findViewById(R.id.device_tv)).getText());
        System.out.println("battery: " + ((ProgressBar) activity.findViewById(R.id.battery_view)).getProgress());
        System.out.println("tv_summary:\n" + ((TextView) activity.findViewById(R.id.tv_summary)).getText());
        if (update) {
            for (byte[] value : sensor.written) {
                System.out.println("written: " + Arrays.toString(value));
            }
            System.out.println("DFUTARG connected: " + (sensor.bootloaderGatt != null) + ", MTU " + sensor.bootloaderMtu);
        }
    }
}
