/*
 * Sends a phone request for a dispatch or booking id to a talk endpoint and reports back through
 * AsyncTaskCallback. Both constructors build the JSON body up front. doInBackground sends it
 * through the shared client and wraps the reply in a BookPhoneResult, and onPostExecute calls
 * onSuccess when that result exists or onFail with the stored exception text.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;

import app.net2.HttpUtils;
import app.phonecall.BookPhoneRequest.BookPhoneResult;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.state.GlobalState;

public class TalkdcTask extends BaseApiTask {

    private final JSONObject requestBody;

    private BookPhoneResult result;
    private String message = "";
    private final AsyncTaskCallback listener;

    public TalkdcTask(Context context, String wid, WidType widType, AsyncTaskCallback listener) {
        super(context);
        this.listener = listener;
        requestBody = buildRequestBody(wid, widType.getCode());
    }

    /**
     * Only "Dispatch" and "Book" map to codes 1 and 2, and any other string sends an empty
     * WidType. A null type throws a NullPointerException at equals.
     */
    public TalkdcTask(Context context, String wid, String type, AsyncTaskCallback listener) {
        super(context);
        this.listener = listener;

        String widType = "";
        if(type.equals("Dispatch")){
            widType = "1";
        }else if(type.equals("Book")){
            widType = "2";
        }

        requestBody = buildRequestBody(wid, widType);
    }

    /**
     * A JSONException is printed and the partly filled object is still returned, so the request
     * goes out with whatever keys were set before the failure.
     */
    private JSONObject buildRequestBody(String wid, String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("IdType", "DRV");
            jsonObject.put("Phone", GlobalState.gprsNo);
            jsonObject.put("Wid", wid);
            jsonObject.put("WidType", type);
            jsonObject.put("Appid", "YOUR_APP_ID");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Any failure, such as a network error, a null body or a reply that is not a JSON object,
     * leaves result null. In those cases e.toString() is stored in message for onFail.
     */
    @Override
    protected void doInBackground() {
        try {
            String url = "https://payapi.service.example/talkdc/Talkdc.php";
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), this.requestBody.toString());
            Request request = HttpUtils.buildJsonPutRequest(url, requestBody);
            Response response = HttpUtils.getClient().newCall(request).execute();
            ResponseBody responseBody = response.body();
            String responseText = responseBody.string();
            JSONObject jsonResp = new JSONObject(responseText);
            result = new BookPhoneResult(jsonResp);
        } catch (Exception e) {
            e.printStackTrace();
            message = e.toString();
        }
    }

    @Override
    protected void onPostExecute() {
        // When the listener is null, the outcome is dropped without notice.
        super.onPostExecute();
        if (listener != null) {
            if (result != null) {
                listener.onSuccess(result);
            } else {
                listener.onFail(message);
            }
        }
    }

    // WidType: 1 = Dispatch, 2 = Book
    public enum WidType{
        WID_TYPE_DPH,
        WID_TYPE_BOOK;

        /**
         * Returns "1" for dispatch and "2" for booking. The trailing "" is reached only by a
         * constant that has no case.
         */
        public String getCode() {
            switch (this) {
                case WID_TYPE_DPH:
                    return "1";
                case WID_TYPE_BOOK:
                    return "2";
            }
            return "";
        }
    }
}
