package com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the API tasks: execute() runs doInBackground on a worker thread, then onPostExecute on
 * the main thread.
 */
public abstract class AbsTask {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected Context context;

    public AbsTask(Context context) {
        this.context = context;
    }

    protected abstract void doInBackground();

    protected void onPostExecute() {
    }

    public void execute() {
        WORKERS.execute(() -> {
            doInBackground();
            MAIN.post(this::onPostExecute);
        });
    }
}
