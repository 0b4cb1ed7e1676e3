/*
 * Drives the two sensor screens against SensorStandIn under Robolectric. The data-view tests check
 * which characteristics reach tv_summary and in what order, the battery bar, and that one GATT
 * client is kept and then released. The update-screen tests check the CCCD and 0x01 writes that
 * send the sensor to its bootloader, the scan that finds DFUTARG, the retry after five silent
 * seconds and cleanup on leaving. Timer threads are found by comparing a thread snapshot taken
 * before launch with a later one.
 */
package app.com.arresto.arresto_connect.ui.modules.sensor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.com.arresto.arresto_connect.R;
import app.com.arresto.arresto_connect.stubs.SensorStandIn;
import app.com.arresto.arresto_connect.stubs.SensorStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    /**
     * The service whose readable characteristics the data view lists; characteristics under
     * UNLISTED must not appear.
     */
    private static final UUID LISTED = UUID.fromString("82440000-1b1f-44ae-a8d4-e21124061c60");
    private static final UUID UNLISTED = UUID.fromString("0000aaaa-0000-1000-8000-00805f9b34fb");
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    /**
     * Builds distinct characteristic UUIDs that differ only by n in the high half; for example,
     * uuid(1) is 82440100-0000-1001-8000-00805f9b34fb.
     */
    private static UUID uuid(int n) {
        return new UUID(0x8244010000001000L + n, 0x800000805f9b34fbL);
    }

    private static String summary(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_summary)).getText().toString();
    }

    /**
     * java.util.Timer threads are named "Timer-" plus a number, so the new threads with that
     * prefix are the timers the screen started.
     */
    private static Set<Thread> timers(Set<Thread> before) {
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
        return timers;
    }

    /**
     * Requires at least one timer so the check cannot pass vacuously, and gives each timer five
     * seconds to end.
     */
    private static void assertEnded(Set<Thread> timers) throws InterruptedException {
        assertFalse(timers.isEmpty());
        for (Thread timer : timers) {
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
    }

    /** The user leaves the screen: the fragment is removed and destroyed. */
    private static void leave(Activity activity) {
        FragmentManager fragments = ((AppCompatActivity) activity).getSupportFragmentManager();
        // commitNow removes and destroys the fragment synchronously, so its teardown is done
        // before the asserts run.
        fragments.beginTransaction().remove(fragments.findFragmentById(android.R.id.content)).commitNow();
    }

    @Test
    public void dataViewShowsBatteryAndReadableValuesInOrder() throws Exception {
        // uuid(2) only notifies and cannot be read, and uuid(4) sits in another service, so
        // neither may appear.
        SensorStandIn sensor = new SensorStandIn("C0:FF:EE:00:00:10", "Arresto").battery(64)
                .characteristic(LISTED, uuid(1), READ, "first".getBytes())
                .characteristic(LISTED, uuid(2), NOTIFY, "not readable".getBytes())
                .characteristic(LISTED, uuid(3), READ | NOTIFY, "second".getBytes())
                .characteristic(UNLISTED, uuid(4), READ, "other service".getBytes());

        Activity activity = SensorStart.launch(sensor, false);

        assertEquals(64, ((ProgressBar) activity.findViewById(R.id.battery_view)).getProgress());
        // Entries come in discovery order, each as a UUID line and a Data line, with a blank line
        // between entries.
        assertEquals("UUID: " + uuid(1) + "\nData: first\n\nUUID: " + uuid(3) + "\nData: second", summary(activity));
    }

    @Test
    public void dataViewWithoutBatteryServiceReadsEachValueOnce() throws Exception {
        SensorStandIn sensor = new SensorStandIn("C0:FF:EE:00:00:11", "Arresto")
                .characteristic(LISTED, uuid(1), READ, "first".getBytes())
                .characteristic(LISTED, uuid(2), READ, "second".getBytes());

        Activity activity = SensorStart.launch(sensor, false);

        // With no battery service the bar keeps its initial 0.
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.battery_view)).getProgress());
        assertEquals("UUID: " + uuid(1) + "\nData: first\n\nUUID: " + uuid(2) + "\nData: second", summary(activity));
    }

    @Test
    public void dataViewReadsOnPastARefusedBatteryReadAndAFailedRead() throws Exception {
        // Here the battery level only notifies and so cannot be read. uuid(1) lacks read
        // permission, so reading it returns GATT_READ_NOT_PERMITTED. Both are skipped, and uuid(2)
        // is still read.
        SensorStandIn sensor = new SensorStandIn("C0:FF:EE:00:00:12", "Arresto")
                .characteristic(SensorStandIn.BATTERY_SERVICE, SensorStandIn.BATTERY_LEVEL, NOTIFY, new byte[] {50})
                .characteristic(LISTED, uuid(1), READ, null)
                .characteristic(LISTED, uuid(2), READ, "second".getBytes());

        Activity activity = SensorStart.launch(sensor, false);

        assertEquals("UUID: " + uuid(2) + "\nData: second", summary(activity));
    }

    @Test
    public void dataViewKeepsOneConnectionAndReleasesItWhenLeft() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        SensorStandIn sensor = new SensorStandIn("C0:FF:EE:00:00:13", "Arresto")
                .characteristic(LISTED, uuid(1), READ, "first".getBytes());
        Activity activity = SensorStart.launch(sensor, false);

        // Connected within five seconds: no second client.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(sensor.device).getBluetoothGatts().size());
        BluetoothGatt gatt = shadowOf(sensor.device).getBluetoothGatts().get(0);

        // A reconnect replaces the RSSI timer of the last connection.
        Set<Thread> firstTimer = timers(before);
        // A drop and reconnect on the same client must start a new RSSI timer and end the old one.
        shadowOf(gatt).notifyDisconnection(sensor.device.getAddress());
        shadowOf(gatt).notifyConnection(sensor.device.getAddress());
        assertEnded(firstTimer);

        Set<Thread> lastTimer = timers(before);
        leave(activity);
        // Leaving closes the client and ends the last timer.
        assertTrue(shadowOf(gatt).isClosed());
        assertEnded(lastTimer);
    }

    @Test
    public void updateScreenTriggersBootloaderAndConnectsToDfutargOnly() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        SensorStandIn sensor = new SensorStandIn("C0:FF:EE:00:00:20", "Arresto")
                .characteristic(SensorStandIn.DFU_SERVICE, SensorStandIn.DFU_CONTROL, NOTIFY | INDICATE | WRITE, new byte[0]);
        Activity activity = SensorStart.launch(sensor, true);

        assertEquals(2, sensor.written.size());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sensor.written.get(0));
        assertArrayEquals(new byte[] {1}, sensor.written.get(1));

        // The link has dropped and the app scans: a device of another name is ignored.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("0A:00:00:00:00:01");
        shadowOf(other).setName("Sensor");
        SensorStandIn.advertise(other);
        // Only a device named DFUTARG gets connected, so this one gets no client and the scan
        // keeps running.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        ShadowLooper.idleMainLooper(SensorStandIn.REBOOT_MILLIS, TimeUnit.MILLISECONDS);
        assertNotNull(sensor.bootloaderGatt);
        assertTrue(shadowOf(sensor.bootloaderGatt).isConnected());
        // The screen asks for an MTU of 247 on the bootloader link.
        assertEquals(247, sensor.bootloaderMtu);
        // The scan is stopped once DFUTARG is found.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // The bootloader's own CCCD is written over the new connection.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(sensor.bootloaderGatt).getLatestWrittenBytes());

        Set<Thread> timer = timers(before);
        leave(activity);
        // Leaving closes both the first client and the bootloader client and ends the timer.
        assertTrue(shadowOf(shadowOf(sensor.device).getBluetoothGatts().get(0)).isClosed());
        assertTrue(shadowOf(sensor.bootloaderGatt).isClosed());
        assertEnded(timer);
    }

    @Test
    public void updateScreenRetriesOnceWhenNotConnectedInFiveSeconds() throws Exception {
        SensorStandIn sensor = new SensorStandIn("C0:FF:EE:00:00:23", "Arresto");
        // The sensor is out of reach: no connection comes up.
        shadowOf(sensor.device).setGattConnectionInterceptor(gatt -> { });
        SensorStart.launch(sensor, true);

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        List<BluetoothGatt> gatts = shadowOf(sensor.device).getBluetoothGatts();
        // After five seconds the first client is closed and connectGatt is called again; two
        // clients in all means exactly one retry.
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    @Test
    public void updateScreenEnablesIndicationsOrWritesNothing() throws Exception {
        SensorStandIn indicating = new SensorStandIn("C0:FF:EE:00:00:21", "Arresto")
                .characteristic(SensorStandIn.DFU_SERVICE, SensorStandIn.DFU_CONTROL, INDICATE | WRITE, new byte[0]);
        SensorStart.launch(indicating, true);
        // A control point that only indicates gets ENABLE_INDICATION_VALUE in its CCCD.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, indicating.written.get(0));

        SensorStandIn silent = new SensorStandIn("C0:FF:EE:00:00:22", "Arresto")
                .characteristic(SensorStandIn.DFU_SERVICE, SensorStandIn.DFU_CONTROL, WRITE, new byte[0]);
        SensorStart.launch(silent, true);
        // With neither notify nor indicate there is no CCCD. Nothing is written, not even the
        // 0x01, so no bootloader connection follows.
        assertTrue(silent.written.isEmpty());
        assertNull(silent.bootloaderGatt);
    }
}
