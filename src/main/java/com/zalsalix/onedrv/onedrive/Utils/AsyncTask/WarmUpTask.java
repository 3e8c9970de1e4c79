/*
 * Starts itself on AsyncTask's shared thread pool as soon as it is constructed. Its background
 * step does no work and returns an empty string, and no completion step is overridden.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.content.Context;
import android.os.AsyncTask;

import app.net.MultipartPost;

public class WarmUpTask extends AsyncTask<Void, Void, String> {

    Context context;
    MultipartPost requestHelper = new MultipartPost();

    public WarmUpTask(Context context) {
        this.context = context;
        // Because the constructor already starts the task, callers must not execute it again,
        // since AsyncTask throws IllegalStateException on a second start.
        executeInBackground();
    }

    private void executeInBackground() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    protected String runInBackground(Void... voids) {

        return "";
    }

    @Override
    protected String doInBackground(Void... voids) {
        return runInBackground(voids);

    }

}
