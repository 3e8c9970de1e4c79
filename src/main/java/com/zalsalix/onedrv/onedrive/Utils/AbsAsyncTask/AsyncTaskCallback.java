package com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask;

/**
 * Result of an API task: the parsed result on success, else the message to show.
 */
public interface AsyncTaskCallback<T> {
    void onSuccess(T result);

    void onFail(String message);
}
