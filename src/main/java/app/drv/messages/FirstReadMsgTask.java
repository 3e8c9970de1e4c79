package app.drv.messages;

import M8.B_2;
import M8.D_2;
import M8.s_2;
import M8.x_2;
import M8.z_2;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks message sn as first read. On success the listener gets "", and the "ans" value is not
 * passed on.
 */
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
        z_2 client = new z_2().D().c(5000,TimeUnit.MILLISECONDS).b();
        try {

            x_2 MEDIA_TYPE_JSON = x_2.f("application/json");

            s_2 responseBody = new s_2.a_2()
                    .a("send_msg_to_drv_sn", sn )
                    .b();
            B_2 request = new B_2.a_2()
                    .o("https://msgapi.example/ReadMsgApi/FirstReadMsg.ashx")
                    .i(responseBody)
                    .a("Content-Type", "application/json")
                    .b();

            D_2 response = client.F(request).e();
            String data = responseBody.toString();
            String r_body = response.b().m();
            JSONObject jo = new JSONObject(r_body);

            if (response.j() == 200) {
                success = true;
                // If a 200 reply lacks "ans", this throws after success is already true. The
                // listener still sees success.
                error = jo.getString("ans");
            }
            else {
                // A missing "err_msg" throws, so such a failure reports the format error message.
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
