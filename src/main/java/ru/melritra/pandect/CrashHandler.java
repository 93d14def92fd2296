package ru.melritra.pandect;

import android.content.Context;
import android.util.Log;

/**
 * Records every throwable it is handed in the log, with the thread it came from. It never ends the
 * process, since ApiTask also hands it errors that it caught.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = null;

    private CrashHandler() {}

    public static CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("CrashHandler", "in " + thread.getName(), error);
    }
}
