/*
 * Sends a multipart request through MultipartPost on the background thread and passes the reply to
 * the listener on the UI thread. Callers add fields with putParam and set the target with setUrl
 * before executing.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import android.os.AsyncTask;

import app.net.MultipartPost;

public class UrlFetchTask extends AsyncTask<String, String, String> {
    MultipartPost client = new MultipartPost();
    PhoneListener listener;
    String url;

    public UrlFetchTask(PhoneListener listener) {
        this.listener = listener;
    }

    protected String fetchInBackground(String... params) {
        // Without a URL nothing is sent and the listener gets an empty string. An exception during
        // upload also gives an empty string.
        if (url == null) {
            return "";
        }
        String respond = "";
        try {
            respond = client.upload(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return respond;
    }

    protected void onFetched(String result) {
        super.onPostExecute(result);
        listener.onResult(result);
    }

    public void putParam(String key, String value) {
        client.addParam(key, value);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(String... strings) {
        return fetchInBackground(strings);
    }

    @Override
    protected void onPostExecute(String result) {
        onFetched(result);
    }
}
