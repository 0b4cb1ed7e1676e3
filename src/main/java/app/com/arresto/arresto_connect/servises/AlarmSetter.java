/*
 * Schedules one wake-up alarm, a day from now, that broadcasts to AlarmReceiver.
 */
package app.com.arresto.arresto_connect.servises;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the one storage-cleanup alarm a day ahead; a new call moves it.
 */
public class AlarmSetter {

    public static void scheduleServiceUpdates(Context context) {
        // Every call uses request code 0 and the same target intent, so the PendingIntent matches
        // the earlier one and set replaces that alarm instead of adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set fires once, and on newer Android it may be delivered somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
