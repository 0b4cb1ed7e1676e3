/*
 * Each create reschedules the cleanup alarm. Only a first create with a device extra then puts one
 * sensor fragment into the content view and hands it all the intent extras.
 */
package app.com.arresto.arresto_connect.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.com.arresto.arresto_connect.servises.AlarmSetter;
import app.com.arresto.arresto_connect.ui.modules.sensor.ui.DataViewFragment;
import app.com.arresto.arresto_connect.ui.modules.sensor.ui.DfuUpdateFragment;

/**
 * The app's start. Schedules the storage cleanup and opens the sensor screen for the device in
 * the launch intent: the data view, or the firmware update when EXTRA_DFU is true.
 */
public class BaseActivity extends AppCompatActivity {
    public static final String EXTRA_DFU = "EXTRA_DFU";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every create, including recreation after rotation, so each one pushes the
        // alarm another day ahead.
        AlarmSetter.scheduleServiceUpdates(this);
        // With saved state the fragment manager restores the earlier fragment itself, so adding
        // another would stack a duplicate. Without the device extra no fragment is shown.
        if (savedInstanceState != null || !getIntent().hasExtra(DataViewFragment.EXTRA_DEVICE)) {
            return;
        }
        Fragment fragment = getIntent().getBooleanExtra(EXTRA_DFU, false)
                ? new DfuUpdateFragment() : new DataViewFragment();
        // Passing every extra lets the fragment read EXTRA_DEVICE and EXTRA_DFU from its
        // arguments.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
