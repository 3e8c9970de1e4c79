/*
 * Requests the answer data for one message serial number in the background and hands the whole
 * parsed response object to a listener on the main thread, or an error text on failure.
 * responseJson, success and error carry the result from doInBackground to onPostExecute.
 */
package app.drv.messages;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnMsgAnswerTask extends AsyncTask<Void, Void, Void> {
    private ResultTask.ResultListener callback;

    private String sn;
    private boolean success = false;
    private String error = "";
    /**
     * Assigned as soon as the body parses, before the status check, so it is also set for non-200
     * responses; only the success path passes it on.
     */
    private JSONObject responseJson;

    public ReturnMsgAnswerTask(String sn, ResultTask.ResultListener callback){
        this.callback=callback;
        this.sn= sn;
    }


    @Override
    protected Void doInBackground(Void... voids){
        // A new client is built on each run, with a 5 second connect timeout.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).connectTimeout(5000, TimeUnit.MILLISECONDS).build();
        try {

            FormBody responseBody = new FormBody.Builder()
                    .add("send_msg_to_drv_sn", sn )
                    .build();
            Request request = new Request.Builder()
                    .url("https://msgapi.example/GetReturnMsgAnswerApi/GetReturnMsgAnswer.ashx")
                    .post(responseBody)
                    .addHeader("Content-Type", "application/json")
                    .build();

            Response response = client.newCall(request).execute();
            String data = responseBody.toString();
            String r_body = response.body().string();
            // Parsing first means a body that is not JSON ends as the format error whatever the
            // status.
            responseJson = new JSONObject(r_body);

            if (response.code() == 200) {
                success = true;
            }
            else {
                // A non-200 body without err_msg makes getString throw, and the format message
                // replaces it.
                error = responseJson.getString("err_msg");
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
    protected void onPostExecute(Void value) {
        super.onPostExecute(value);
        if (callback != null)
        {

            if (success)
            {
                // The listener receives the full object and must read the fields it needs itself.
                callback.onSuccess(responseJson);
            }
            else
            {
                callback.onFail(error);
            }
        }
    }
}
