/*
 * Sends one text to a translation API and reports the outcome through the callback. The
 * constructor builds the JSON body once: Scope, Wid, the text wrapped in a one-element Texts
 * array, Mid and a fixed Target. doInBackground sends it as a PUT. On status 200 it keeps the
 * first entry of TargetTexts. onPostExecute then calls onSuccess with that text, or onFail with
 * errorMessage. success is set only after the reply parses, so any exception on the way leaves the
 * task on the failure path.
 */
package translate;

import app.net2.HttpUtils;

import app.state.GlobalState;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

public class TranslateTask extends BaseApiTask {

    private final String apiUrl = "https://tools.service.example/api/v1/translate/text";
    private boolean success = false;
    private String errorMessage = "";
    private JSONObject requestBody;
    private String translatedText;
    private AsyncTaskCallback callback;

    public TranslateTask(Context context, String Scope, String Wid, String Text, AsyncTaskCallback callback) {
        super(context);
        // The body is built once here, so GlobalState.driverMid is read when the task is created,
        // not when the request runs.
        requestBody = buildRequestBody(Scope, Wid, Text);
        this.callback = callback;
    }

    private JSONObject buildRequestBody(String Scope, String Wid, String Text) {
        JSONObject params = new JSONObject();
        try {
            params.put("Scope", Scope);
            params.put("Wid", Wid);
            JSONArray textsArray = new JSONArray();
            textsArray.put(Text);
            params.put("Texts", textsArray);
            params.put("Mid", GlobalState.driverMid);
            // The target language is always zh-TW, whatever the source text is.
            params.put("Target", "zh-TW");
        } catch (JSONException e) {
            // 正常不會走這條~~~~
        }
        return params;
    }

    @Override
    protected void doInBackground() {
        try {
            Response httpResponse = HttpUtils.getClient().newCall(HttpUtils.buildJsonPutRequest(apiUrl, HttpUtils.toJsonBody(requestBody))).execute();

            // Only an exact 200 counts as success; any other code, including other 2xx codes,
            // takes the failure path.
            if (httpResponse.code() == 200) {   //200代表成功了
                // OkHttp's string() reads the whole body and closes it.
                String jsonText = httpResponse.body().string();
                JSONObject jsonObject = new JSONObject(jsonText);
                JSONArray jsonArray = jsonObject.getJSONArray("TargetTexts");
                // A missing TargetTexts key or an empty array throws JSONException, which the
                // catch below turns into a failure.
                translatedText =  jsonArray.getString(0);   //傳回來的第一項譯文
                success = true;

            } else {//不是 200
                // For example, a 404 reply gives "翻譯失敗(錯誤代碼404)".
                errorMessage = "翻譯失敗(錯誤代碼" + httpResponse.code() + ")";
                httpResponse.close();
            }

        } catch (Exception e) {
            // The base class's parserException turns any network or parse error into the message
            // passed to onFail.
            errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // With a null callback, the result is dropped.
        if(callback!=null&&success)
            callback.onSuccess(translatedText);  //傳回譯文
        else if(callback!=null)
            callback.onFail(errorMessage);
    }
}
