/*
 * Fetches settings for a friend with an HTTP GET on a background thread and hands the raw reply,
 * together with the ids the request was built from, to a listener on the main thread. The
 * constructor resolves charId from PostStorage and builds the full URL. start() runs the task:
 * doInBackground calls fetchSettings, and onPostExecute passes the reply to deliverResult, which
 * logs it and calls the listener. An IOException turns the reply into null, so listeners must
 * accept null.
 */
package carpool;

import org.json.JSONException;
import app.post.PostStorage;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import logging.Logger2;

import app.net.HttpGetRequest;

public class FindSettingTask extends AsyncTask {
    private final String logTag = "[APC]";
    String url, charId, friendId;
    FindSettingListener listener;

    public FindSettingTask(String friendId, FindSettingListener findSettingListener) throws JSONException {
        // charId is resolved once, here, so a later change in PostStorage does not alter this
        // task's URL or the ids passed to the listener.
        String charId = PostStorage.getLatestName(friendId);
        url = Uri.parse("http://carpool.cab.example/openfire/findsettingall").buildUpon()
                .appendQueryParameter("charId", charId)
                .appendQueryParameter("friendId", friendId).toString();
        listener = findSettingListener;
        this.charId = charId;
        this.friendId = friendId;
    }

    /**
     * params are ignored. The request uses only the URL fixed in the constructor.
     */
    protected String fetchSettings(String... params) {
        String result = "";
        HttpGetRequest httpGetRequest = new HttpGetRequest(this.url);
        try {
            result = httpGetRequest.execute();
        } catch (IOException e) {
            ArrayList<String> extra = new ArrayList<>();
            extra.add(this.url);
            extra.add("Status Code:-1");
            Logger2.logError(e, extra);
            result = null;
        }
        return result;
    }


    public void start() {
        // An AsyncTask instance can be executed only once, so calling start a second time on the
        // same task throws IllegalStateException.
        execute(new String[0]);
    }

    protected void deliverResult(String result) {
        Log.d(this.logTag, "url=" + this.url);
        Log.d(this.logTag, "result:" + result);
        super.onPostExecute(result);
        this.listener.onResult(this.charId,this.friendId,result);
    }


    @Override
    protected Object doInBackground(Object... params) {
        // The cast holds because start passes a String[] as the whole varargs array, so params
        // arrives with that runtime type.
        return fetchSettings((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }

    public interface FindSettingListener {
        void onResult(String charId,String friendId, String result);
    }
}
