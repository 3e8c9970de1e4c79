package app.net.redirect;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;

/**
 * Sets redirect team option "3141" to the given value and reports only success or an error
 * message.
 */
public class SetTeamOption3141Task extends BaseApiTask {

    private boolean succeeded = false;
    private String errorMessage = "";

    private JSONObject requestBody;
    private AsyncTaskCallback listener;

    public SetTeamOption3141Task(Context context, String status, AsyncTaskCallback listener) {
        super(context);

        // The body is built once at construction, so the GlobalState values are captured at that
        // moment, not when the request runs.
        requestBody = buildRequest(status);
        this.listener = listener;
    }

    private JSONObject buildRequest(String status) {
        JSONObject data = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            // All option tasks share this sqlid and differ only in the option code.
            data.put("sqlid", "sp_redir_team_set_option");
            content.put("pin12", GlobalState.nickname);
            content.put("mid", GlobalState.driverMid);
            content.put("opentarget", "");
            content.put("virtual_opentarget", GlobalState.virtualOpenTarget);

            content.put("option", "3141");
            content.put("val", status);

            data.put("data", content);
        } catch (JSONException e) {
            // On a JSON error the partly filled body is still sent.
            e.printStackTrace();
        }

        return data;
    }

    @Override
    protected void doInBackground() {
        // Creates a new client for each run, with a 20000L timeout value.
        OkHttpClient client = HttpUtils.createClient(20000L);

        Request request = HttpUtils.buildJsonPutRequest("https://redir-api.example/oneApi/cgi/get.do/redirdbgw",
                RequestBody.create(MediaType.parse("application/json"), requestBody.toString()));

        try {
            Response response = client.newCall(request).execute();
            // A non-JSON body or a missing status key throws and is turned into an error message
            // below.
            JSONObject result = new JSONObject(response.body().string());
            // Success needs the exact, case-sensitive status "OK"; anything else keeps succeeded
            // false.
            if (result.getString("status").equals("OK")) {
                succeeded = true;
            } else {
                errorMessage = result.optString("msg", "發生錯誤");
            }

        } catch (Exception e) {
            // Catches every failure, including network, I/O and parse errors, so the callback
            // always receives a message.
            errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        // The base class runs first, then the outcome is delivered; success passes null.
        super.onPostExecute();

        // Without a listener the outcome is discarded.
        if (listener != null) {

            if (succeeded) {
                listener.onSuccess(null);
            } else {
                listener.onFail(errorMessage);
            }
        }
    }
}
