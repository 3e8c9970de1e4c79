/*
 * Fetches messages for a mid, starting from maxSn, on a background thread and hands the list or an
 * error text to a listener on the main thread. Each entry of the response's msg_list becomes a
 * BulletinMessage. doInBackground fills msgs, success and error, and onPostExecute reads them
 * after it finishes. Calling detach before completion drops the result instead of delivering it.
 */
package app.drv.messages;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import app.bulletin.BulletinMessage;
import app.net2.HttpUtils;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstOpenMsgTask extends AsyncTask<Void, Void, Void> {
    private ResultTask.ResultListener callback;

    private String mid;
    private String maxSn;
    private boolean success;
    private ArrayList msgs;
    /**
     * Left null on success; set only by the two catch blocks.
     */
    private String error;

    public FirstOpenMsgTask(String mid,String maxSn, ResultTask.ResultListener callback){
        this.mid = mid;
        this.maxSn = maxSn;
        this.callback= callback;
    }

    /**
     * Keeps the server's order. An empty msg_list yields an empty list, and a missing key throws
     * JSONException, which doInBackground turns into the format error.
     */
    private ArrayList parseMsgList(JSONObject jsonResponse) throws JSONException {
        ArrayList messages = new ArrayList();
        JSONArray jsonArray = jsonResponse.getJSONArray("msg_list");
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jo = jsonArray.getJSONObject(i);
            messages.add(new BulletinMessage(jo));
        }
        return messages;
    }

    /**
     * With the callback cleared, onPostExecute skips delivery entirely, so neither onSuccess nor
     * onFail is called.
     */
    public void detach()
    {
        callback=null;
    }

    @Override
    protected Void doInBackground(Void... voids){
        // A new client is built on each run, with a 5 second connect timeout.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(HttpUtils.BACKEND).connectTimeout(5000,TimeUnit.MILLISECONDS).build();
        try {

            FormBody responseBody = new FormBody.Builder()
                    .add("mid", mid)
                    .add("max_sn",maxSn)
                    .build();
            Request request = new Request.Builder()
                    .url("https://msgapi.example/GetMsgApi/GetFirstOpenMsg.ashx")
                    .post(responseBody)
                    .addHeader("Content-Type", "application/json")
                    .build();

            Response response = client.newCall(request).execute();
            String data = responseBody.toString();
            String r_body = response.body().string();
            JSONObject jo = new JSONObject(r_body);
            // The HTTP status is not checked, so any body that parses and contains msg_list counts
            // as success.
            msgs = parseMsgList(jo);
            // Set only after parsing returns, so onPostExecute never reports success with a null
            // msgs.
            success = true;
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
    protected void onPostExecute(Void value) {
        super.onPostExecute(value);
        if (callback != null)
        {

            if (success)
            {
                callback.onSuccess(msgs);
            }
            else
            {
                callback.onFail(error);
            }
        }
    }
}
