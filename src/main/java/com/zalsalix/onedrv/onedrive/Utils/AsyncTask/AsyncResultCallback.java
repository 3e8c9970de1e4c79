package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

/**
 * Result of a background request: the parsed result, or on failure a fallback result with the
 * request, the response text and the exception, for logging.
 */
public interface AsyncResultCallback<T> {
    void onSuccess(T result);

    void onFailure(T result, String request, String response, Exception e);
}
