/*
 * Requests the driver's contract list from the dispatch API and hands the parsed entries to a
 * callback. The constructor snapshots GlobalState into a JSON body. doInBackground sends it as a
 * PUT, turns each element of contract_list into an OptionEntry and stores the list with a success
 * flag, or stores an error message. onPostExecute then calls onSuccess with the list or onFail
 * with the message, unless cancel has cleared the listener.
 */
package app.contract;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.state.GlobalState;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net2.HttpUtils;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.BaseApiTask;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

public class ContractListTask extends BaseApiTask {
    private final String apiUrl = "https://api.dispatch.example/oneApi/cgi/get.do/redirdbgw";
    private ArrayList contracts;
    private JSONObject requestBody;
    private boolean success;
    private String errorMessage;
    private AsyncTaskCallback listener;

    public ContractListTask(Context context, AsyncTaskCallback listener) {
        super(context);
        this.success = false;
        this.errorMessage = "";
        // Starts as an empty list so the field is not null before a successful parse replaces it.
        this.contracts = new ArrayList();
        this.requestBody = buildRequest();
        this.listener = listener;
    }

    private JSONObject buildRequest() {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            body.put("sqlid", "sp_redir_team_get_contract_list");
            data.put("pin12", GlobalState.nickname);
            data.put("mid", GlobalState.driverMid);
            data.put("opentarget", "");
            data.put("virtual_opentarget", GlobalState.virtualOpenTarget);
            body.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * A missing contract_list key or a non-object element throws and fails the whole request,
     * while one entry missing a field does not, since OptionEntry catches that error itself; for
     * an array of three objects the result holds three entries in server order.
     */
    private ArrayList parseContracts(JSONObject json) throws JSONException {
        ArrayList list = new ArrayList();
        JSONArray array = json.getJSONArray("contract_list");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entryObject = array.getJSONObject(i);
            OptionEntry entry = new OptionEntry(entryObject);
            list.add(entry);
        }
        return list;
    }

    /**
     * Clears the listener only; a request already running still completes, but its result is not
     * delivered.
     */
    public void cancel() {
        this.listener = null;
    }

    @Override
    protected void doInBackground() {
        OkHttpClient client = HttpUtils.createClient(5000L);
        RequestBody requestBodyPut = RequestBody.create(MediaType.parse("application/json"), requestBody.toString());
        Request request = HttpUtils.buildJsonPutRequest("https://api.dispatch.example/oneApi/cgi/get.do/redirdbgw", requestBodyPut);
        try {
            String jsonStr = client.newCall(request).execute().body().string();
            JSONObject json = new JSONObject(jsonStr);
            String status = json.getString("status");
            // Case-sensitive match; for any other status the server's msg becomes the failure
            // text.
            if (status.equals("OK")) {
                this.contracts = parseContracts(json);
                this.success = true;
            } else {
                this.errorMessage = json.getString("msg");
            }
        } catch (Exception e) {
            // Also catches exceptions from parseContracts, so a malformed list is reported through
            // onFail and contracts keeps its initial empty list.
            this.errorMessage = parserException(e);
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if (this.listener != null) {
            if (this.success) {
                this.listener.onSuccess(this.contracts);
            } else {
                this.listener.onFail(this.errorMessage);
            }
        }
    }
}
