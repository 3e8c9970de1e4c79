package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

/** Receives a background task's result on the UI thread; what the object is depends on the task. */
public interface PhoneListener {
    void onResult(Object obj);
}
