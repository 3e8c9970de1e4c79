package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

/**
 * Receives the response text of a PostJsonTask, "" when the request failed.
 */
public interface JsonCallback {
    void onResponse(Object response);
}
