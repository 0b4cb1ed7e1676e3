/*
 * Reacts to an alarm broadcast by calling AlarmSetter.scheduleServiceUpdates, logging the event
 * and then starting the CleanStorage service.
 */
package app.com.arresto.arresto_connect.servises;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reschedule the alarm and start the storage cleanup service.
        AlarmSetter.scheduleServiceUpdates(context);
       Log.d("Arresto onReceive", "Arresto onReceive  alarm");
        context.startService(new Intent(context, CleanStorage.class));
    }
}
