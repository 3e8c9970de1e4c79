/*
 * Runs the subclass's run() off the UI thread and reports its value on the UI thread.
 * doInBackground keeps the value in result and turns a thrown exception into its message.
 * onPostExecute calls onSuccess or onFail depending on whether result is non-null.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public abstract class ResultTask extends AsyncTask<Void, Void, String> {
    private final ResultListener listener;
    private Object result = null;

    public ResultTask(ResultListener listener) {
        this.listener = listener;
    }

    public void start() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executeOnExecutor(executor);
        // shutdown lets the task already submitted finish but accepts no new work, so the thread
        // ends once the task completes.
        executor.shutdown();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            result = run();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);

        if (listener != null) {
            // A null value from run() counts as a failure even without an exception, and onFail
            // then receives a null message.
            if (result != null) {
                listener.onSuccess(result);
            } else {
                listener.onFail(message);
            }
        }
    }

    /**
     * [非UI執行緒]執行內容
     *
     * @return 回傳結果
     * @throws JSONException 失敗拋出例外
     */
    public abstract Object run() throws JSONException;

    public interface ResultListener<T> {
        void onSuccess(T obj);

        void onFail(String errorMessage);
    }
}
