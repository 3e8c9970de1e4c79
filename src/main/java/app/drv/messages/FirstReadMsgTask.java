/*
 * Sends one message serial number to a first-read endpoint in the background and reports success
 * or an error text to a listener on the main thread. The result passes from doInBackground to
 * onPostExecute through the success and error fields.
 */
package app.drv.messages;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstReadMsgTask extends AsyncTask<Void, Void, Void> {
    private ResultTask.ResultListener callback;

    private String sn;
    private String error = "";
    private boolean success = false;

    public FirstReadMsgTask(String sn, ResultTask.ResultListener callback){
        this.callback=callback;
        this.sn= sn;
    }


    @Override
    protected Void doInBackground(Void... voids){
        // A new client is built on each run, with a 5 second connect timeout.
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(app.net2.HttpUtils.BACKEND).connectTimeout(5000,TimeUnit.MILLISECONDS).build();
        try {

            MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");

            FormBody responseBody = new FormBody.Builder()
                    .add("send_msg_to_drv_sn", sn )
                    .build();
            Request request = new Request.Builder()
                    .url("https://msgapi.example/ReadMsgApi/FirstReadMsg.ashx")
                    .post(responseBody)
                    .addHeader("Content-Type", "application/json")
                    .build();

            Response response = client.newCall(request).execute();
            String data = responseBody.toString();
            String r_body = response.body().string();
            // Parsing comes before the status check, so a body that is not JSON ends as the format
            // error whatever the status.
            JSONObject jo = new JSONObject(r_body);

            if (response.code() == 200) {
                // success is set before ans is read, so a 200 body without ans still ends as
                // success, with error holding the format message.
                success = true;
                // The ans value is kept in error, but onPostExecute sends an empty string on
                // success, so it does not reach the listener.
                error = jo.getString("ans");
            }
            else {
                // A non-200 body without err_msg makes getString throw, and the format message
                // takes its place.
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
