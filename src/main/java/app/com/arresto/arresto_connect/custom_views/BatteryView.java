/*
 * A horizontal ProgressBar capped at 100, whose setBatteryLevel hands the level straight to
 * setProgress.
 */
package app.com.arresto.arresto_connect.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Shows a battery level from 0 to 100 as a horizontal bar.
 */
public class BatteryView extends ProgressBar {

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }

    public void setBatteryLevel(int level) {
        // ProgressBar clamps progress to 0..100 here, so a level of 120 shows as a full bar.
        setProgress(level);
    }
}
