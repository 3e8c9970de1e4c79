package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import app.net2.PrefsHelper;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import testsupport.MainLoop;

/** Runs a start-up task as LoadServiceActivity does and waits for its TaskFinishedCallback. */
final class StartTasks {
    private StartTasks() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String pref(String prefs, String key) {
        return PrefsHelper.readString(context(), prefs, key, "");
    }

    /** Executes the task built with the callback and waits until the callback ran. */
    static void runToDone(java.util.function.Function<com.zalsalix.onedrv.onedrive.LoadServiceActivity.TaskFinishedCallback, AsyncTask> task) {
        boolean[] done = new boolean[1];
        task.apply(() -> done[0] = true).execute(new String[0]);
        assertTrue("callback not called", MainLoop.until(() -> done[0]));
    }

    /** Executes a task without a callback and lets its onPostExecute run. */
    static void runThrough(AsyncTask task) throws Exception {
        task.execute(new String[0]);
        task.get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
