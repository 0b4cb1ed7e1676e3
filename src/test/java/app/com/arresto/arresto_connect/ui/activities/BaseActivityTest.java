/*
 * Launches the app as the launcher would, through SensorStart with a SensorStandIn device. It
 * checks which sensor fragment fills the content view, the device header that fragment shows and
 * that the cleanup alarm was scheduled. A plain launch without extras must show no fragment.
 */
package app.com.arresto.arresto_connect.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.com.arresto.arresto_connect.R;
import app.com.arresto.arresto_connect.stubs.SensorStandIn;
import app.com.arresto.arresto_connect.stubs.SensorStart;
import app.com.arresto.arresto_connect.ui.modules.sensor.ui.DataViewFragment;
import app.com.arresto.arresto_connect.ui.modules.sensor.ui.DfuUpdateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Returns the fragment BaseActivity placed in android.R.id.content, or null when none was
     * added.
     */
    private static Fragment screen(Activity activity) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void launcherOpensTheScreenForTheDeviceInItsIntent() throws Exception {
        SensorStandIn sensor = new SensorStandIn("C0:FF:EE:00:00:02", "Arresto");

        Activity data = SensorStart.launch(sensor, false);
        assertTrue(screen(data) instanceof DataViewFragment);
        // The header shows the device name and the address on two lines.
        assertEquals("Arresto\nC0:FF:EE:00:00:02", ((TextView) data.findViewById(R.id.device_tv)).getText().toString());
        assertNotNull(shadowOf(data.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        // The same device with the update flag set gets the firmware-update fragment, with the
        // same header.
        Activity update = SensorStart.launch(sensor, true);
        assertTrue(screen(update) instanceof DfuUpdateFragment);
        assertEquals("Arresto\nC0:FF:EE:00:00:02", ((TextView) update.findViewById(R.id.device_tv)).getText().toString());

        // There is no EXTRA_DEVICE in this intent, so onCreate returns before adding a fragment.
        assertNull(screen(Robolectric.buildActivity(BaseActivity.class).setup().get()));
    }
}
