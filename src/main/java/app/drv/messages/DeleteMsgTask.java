/*
 * Posts a list of message serial numbers to a delete endpoint on a background thread and reports
 * the outcome to a listener on the main thread. doInBackground records the result in the success
 * and error fields, and onPostExecute reads them only after it has finished.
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

public class DeleteMsgTask extends AsyncTask<Void, Void, Void> {
    private ResultTask.ResultListener callback;

    private String snArr;
    private boolean success = false;
    /**
     * Stays empty on success; otherwise holds the server's err_msg or one of the two fixed
     * messages set in the catch blocks.
     */
    private String error = "";

    public DeleteMsgTask(String snArr, ResultTask.ResultListener callback){
        this.callback=callback;
        this.snArr= snArr;
    }


    @Override
    protected Void doInBackground(Void... voids){
        // A new client is built on each run, with a connect timeout of 5000 ms, i.e. 5 seconds.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).connectTimeout(5000, TimeUnit.MILLISECONDS).build();
        try {

            FormBody responseBody = new FormBody.Builder()
                    .add("send_msg_to_drv_sn_arr", snArr )
                    .build();
            Request request = new Request.Builder()
                   .url("https://msgapi.example/DeleteMsgApi/DeleteMsg.ashx")
                    .post(responseBody)
                    .addHeader("Content-Type", "application/json")
                    .build();

            Response response = client.newCall(request).execute();
            String data = responseBody.toString();
            String r_body = response.body().string();
            // The body is parsed before the status check, so a body that is not JSON ends as the
            // format error even with status 200.
            JSONObject jo = new JSONObject(r_body);

            if (response.code() == 200) {
                success = true;
            }
            else {
                // If a non-200 body has no err_msg key, getString throws and the catch block
                // replaces the error with the format message.
                error = jo.getString("err_msg");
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

            // Success carries no data, so the listener gets an empty string.
            if (success)
            {
                callback.onSuccess("");
            }
            else
            {
                callback.onFail(error);
            }
        }
    }
}
