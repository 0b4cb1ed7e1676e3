/*
 * Empties the cache directory depth-first, keeping the directory itself, and stops the service
 * within the same start call.
 */
package app.com.arresto.arresto_connect.servises;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/**
 * Started by AlarmReceiver: deletes the files and folders in the app's cache directory, then
 * stops itself.
 */
public class CleanStorage extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        deleteContents(getCacheDir());
        // With startId, stopSelf does nothing if a newer start has arrived meanwhile;
        // START_NOT_STICKY keeps a killed service from being restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        // listFiles gives null when the path is not a readable directory.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children go first because File.delete fails on a non-empty directory.
                deleteContents(file);
            }
            file.delete();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
