package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import app.useragent.ResultCallback;

/**
 * Result listener of the request tasks in this package (UrlFetchTask and others): the same
 * single-method callback as ResultCallback, under the name these tasks use.
 */
public interface PhoneListener extends ResultCallback {
}
