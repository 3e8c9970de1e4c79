/*
 * Sends a pay-gateway redirect request for the active work id, packed as a JSON string in one GET
 * parameter named json. The outcome is reported to an AsyncResultCallback as OK or ERR.
 * doInBackground builds the parameter, records the URL and raw reply in fields, and returns the
 * reply. onPostExecute parses it and calls onFailure on any non-OK or unparsable reply.
 */
package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import app.net.HttpGetRequest;

import app.state.GlobalState;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PayGatewayTask extends AsyncTask<String, Void, String> {

    AsyncResultCallback callback;
    String requestUrl;
    String rawResponse;
    private final String endpoint = "https://pay.fleet-backend.example/redir/get.do/tohgw";

    public PayGatewayTask(AsyncResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Stays empty when building or sending throws, which makes onPostExecute report failure.
        String respBody = "";
        HttpGetRequest getRequest = new HttpGetRequest(endpoint);
        try {

            JSONObject json = new JSONObject();

            json.put("target", "pay_hgw");
            json.put("token", "YOUR_PAYGW_TOKEN");
            // work_id and qrId both carry GlobalState.activeWorkId.
            json.put("work_id", GlobalState.activeWorkId);

            json.put("encode", "3");
            json.put("memid", "");
            json.put("evtid", "2");
            json.put("qrId", GlobalState.activeWorkId);

            getRequest.addParam("json", json.toString());
            // onFailure receives the full request URL next to the raw reply.
            requestUrl = getRequest.getFullUrl();

            respBody = getRequest.execute();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        rawResponse = respBody;
        return respBody;
    }

    @Override
    protected void onPostExecute(String respBody) {
        super.onPostExecute(respBody);

        try {

            JSONObject json = new JSONObject(respBody);

            String status = json.getString("status");
            if (status.equals("OK")) {
                callback.onSuccess("OK");
            } else {
                // The attached Exception has no message, so the URL and raw reply are the only
                // detail the caller gets.
                callback.onFailure("ERR", requestUrl, rawResponse, new Exception());

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // This is the same report as a non-OK status, so the caller cannot tell a bad status
            // from an unreadable reply.
            callback.onFailure("ERR", requestUrl, rawResponse, new Exception());

        }
    }
}
