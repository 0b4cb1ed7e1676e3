/*
 * Runs the cleanup chain end to end under Robolectric: it schedules the alarm, fires it and lets
 * the receiver run on the main looper. It then checks the alarm that is pending afterwards and the
 * CleanStorage start. Finally it drives that service over a cache holding a file and a nested
 * directory.
 */
package app.com.arresto.arresto_connect.servises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageCleanupTest {

    @Test
    public void firedAlarmSetsTheNextOneAndCleanupEmptiesTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        AlarmSetter.scheduleServiceUpdates(app);

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The broadcast reaches AlarmReceiver only when the main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();

        // The alarm pending after the fire must again point a day ahead and target AlarmReceiver.
        ScheduledAlarm next = alarms.getNextScheduledAlarm();
        long dayAhead = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        // The alarm time was taken slightly before dayAhead, so the two differ by the test's run
        // time, and 60 000 ms allows for that. For example, an alarm set at 1 000 + day and read
        // at 1 050 + day differs by 50.
        assertTrue(Math.abs(next.getTriggerAtMs() - dayAhead) < 60_000);
        assertTrue(shadowOf(next.operation).isImmutable());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // The receiver must have started CleanStorage, and this intent is reused to build the
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CleanStorage.class.getName(), started.getComponent().getClassName());

        File cache = app.getCacheDir();
        assertTrue(new File(cache, "report.pdf").createNewFile());
        assertTrue(new File(cache, "images").mkdir());
        // A nested file checks that a non-empty directory is emptied before it is deleted.
        assertTrue(new File(cache, "images/photo.jpg").createNewFile());
        CleanStorage service = Robolectric.buildService(CleanStorage.class, started).create().startCommand(0, 1).get();
        assertTrue(cache.isDirectory());
        // The cache directory itself survives, but nothing is left in it.
        assertEquals(0, cache.list().length);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
