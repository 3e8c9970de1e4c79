/*
 * Posts form fields from a caller-supplied map to a caller-supplied URL in the background and
 * reports success or an error text to a listener on the main thread. Each map entry becomes one
 * form field, and the outcome passes from doInBackground to onPostExecute through the success and
 * error fields.
 */
package app.drv.messages;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import app.net2.HttpUtils;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFormTask extends AsyncTask<Void, Void, Void> {
    private ResultTask.ResultListener callback;
    private String url;
    /**
     * Every key and value must be a String, because doInBackground casts them when it builds the
     * form.
     */
    private HashMap params;
    private String error;
    private boolean success;

    public PostFormTask(String url, HashMap params, ResultTask.ResultListener callback){
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A new client is built on each run, with a 5 second connect timeout.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).connectTimeout(5000, TimeUnit.MILLISECONDS).build();
        try {
            FormBody.Builder builder = new FormBody.Builder();

            // HashMap iteration order is unspecified, so the order of the form fields can differ
            // from the order in which they were put into the map.
            Iterator iterator = params.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry entry = (Map.Entry) iterator.next();
                builder.add((String)entry.getKey(), (String)entry.getValue());
            }
            FormBody responseBody = builder.build();

            Request request = new Request.Builder()
                    .url(this.url)
                    .post(responseBody)
                    .addHeader("Content-Type", "application/json")
                    .build();
            Response response = client.newCall(request).execute();
            String data = responseBody.toString();
            String r_body = response.body().string();
            // Parsing comes before the status check, so a body that is not JSON ends as the format
            // error even with status 200.
            JSONObject jo = new JSONObject(r_body);
            if(response.code() == 200){
                success=true;
            }else{
                // optString returns an empty string when err_msg is missing, so here a non-200
                // body without that key gives an empty error instead of the format message.
                error = jo.optString("err_msg");
            }
        } catch (IOException e) {
            e.printStackTrace();
            error= "請檢查網路是否正常";
        } catch (JSONException e) {
            e.printStackTrace();

            error= "格式錯誤";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(callback != null){
            if(success){
                callback.onSuccess(error);
            }else{
                callback.onFail(error);
            }
        }
    }
}
