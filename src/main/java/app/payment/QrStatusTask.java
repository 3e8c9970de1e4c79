/*
 * Checks the state of a wallet payment. It sends the driver mid and wallet id as JSON, through
 * HttpUtils' request builder on a background thread, and wraps the reply in a QrResult. The
 * callback gets onSuccess both for a finished payment and for one still waiting, and the fixed
 * failure message for anything else. Callers must therefore use isSuccess and isWaiting to tell
 * the two success cases apart.
 */
package app.payment;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.state.GlobalState;
import app.net2.HttpUtils;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

public class QrStatusTask extends BaseApiTask {

    final String TAG = QrCodeTask.class.getSimpleName();
    private AsyncTaskCallback callback;
    private String walletId;
    private String url;
    private JSONObject requestJson;
    private QrResult qrResult;

    public QrStatusTask(Context context, String url, String walletId, AsyncTaskCallback callback){
        super(context);
        this.callback = callback;
        this.url = url;
        this.walletId = walletId;
        // The body is built here, so it carries driverMid as it was at construction.
        this.requestJson = buildRequestJson(walletId);
    }

    /**
     * A JSONException is swallowed, leaving whichever keys were already put.
     */
    private JSONObject buildRequestJson(String walletId) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("mid", GlobalState.driverMid);
            payload.put("wid", walletId);
        }catch(JSONException exception){}

        return payload;
    }

    @Override
    protected void doInBackground(){

        Response response = null;

        try {
            OkHttpClient client = HttpUtils.getClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), requestJson.toString());
            response = client.newCall(HttpUtils.buildJsonPutRequest(url, requestBody)).execute();
            String result = response.body().string();
            JSONObject resultJson = new JSONObject(result);
            // qrResult stays null when the request, the body read or the parse fails, and
            // onPostExecute reports that as a failure.
            qrResult = new QrResult(resultJson, walletId);

        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if ( callback != null ) {
            // For example, state "fail" or a null result leads to onFail.
            if (qrResult != null && (qrResult.isSuccess() || qrResult.isWaiting()))
                callback.onSuccess(qrResult);
            else
                callback.onFail("取得QR CODE失敗");
        }
    }
}
