/*
 * Fetches skill options from a fixed endpoint on a background thread and reports either the parsed
 * SkillList or an error message to a ResultListener on the main thread. doInBackground calls
 * fetchOptions, which stores its outcome in the skills and errorMessage fields and returns null.
 * onPostExecute then calls deliverResult, which reads those fields.
 */
package app.skill;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.state.GlobalState;

import android.os.AsyncTask;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;

/*
 * 功能 : 取得司機技能選項
 */
public class SkillOptionsTask extends AsyncTask<Void, Void, String> {
    private final String url = "https://api.example/api/v1.1/drvskill/getdrvskilloptionsfromdphfixed";
    private ResultTask.ResultListener callback;
    private String errorMessage = "";
    private SkillList skills;
    public SkillOptionsTask(ResultTask.ResultListener listener) {
        this.callback = listener;
    }

    /**
     * Takes the driver mid, the virtual open target and the virtual app id from GlobalState when
     * the task runs, with the language fixed and two fields sent empty.
     */
    private JSONObject buildRequestJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dphtype", "");
        jsonObject.put("language", "zh-TW");
        jsonObject.put("mid", GlobalState.driverMid);
        jsonObject.put("opentarget", "");
        jsonObject.put("virtualopentarget", GlobalState.virtualOpenTarget);
        jsonObject.put("virtulappid", GlobalState.virtualAppId);
        return jsonObject;
    }

    protected String fetchOptions(Void... voids) {
        // Each run builds its own client, passing 5000L to HttpUtils, and parses the response body
        // straight into a SkillList, so a body that is not the expected JSON falls into the
        // generic Exception branch. An IOException sets one fixed message and any other exception
        // sets another; both clear skills.
        OkHttpClient httpClient = HttpUtils.createClient(5000L);
        try {
            Response response = httpClient.newCall(HttpUtils.buildJsonPutRequest(this.url, RequestBody.create(MediaType.parse("application/json"), buildRequestJson().toString()))).execute();
            this.skills=new SkillList(new JSONObject(response.body().string()));

        } catch (IOException ex) {
            ex.printStackTrace();
            errorMessage = "\u8acb\u6aa2\u67e5\u7db2\u8def";
            skills = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMessage = "\u672a\u9810\u671f\u932f\u8aa4";
            skills = null;
        }
        return null;
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        // Success takes priority whenever skills is set. Otherwise onFail runs only with a
        // non-empty message, and with a null listener nothing is reported.
        if (this.skills != null && this.callback != null) {
            this.callback.onSuccess(this.skills);
            return;
        }
        if (this.callback == null || this.errorMessage.length() == 0)
            return;
            this.callback.onFail(this.errorMessage);
    }
    @Override
    protected String doInBackground(Void[] voids) {
        return fetchOptions(voids);
    }
    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
}
