/*
 * Fetches negotiation entries for one signing account. It sends a form POST whose single json
 * parameter wraps the request, and returns the reply's pkt_json array as SigningNegoBean objects.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import app.net.HttpRequest;

public class GetSigningNego extends ResultTask {

    private static final String url = "https://gateway.payservice.example/redir/get.do/redir";

    @NonNull
    private final String phone;

    @NonNull
    private final String signingId;

    public GetSigningNego(@NonNull String phone, @NonNull String signingId, ResultListener listener) {
        super(listener);

        this.phone = phone;
        this.signingId = signingId;
    }

    @Override
    public ArrayList<SigningNegoBean> run() {
        Gson gson = new Gson();
        JsonObject request = new JsonObject();
        request.addProperty("mid", phone);
        request.addProperty("target", "pay_sgw_b64");
        // Joins a fixed tag, the phone and the signing id with pipes: phone P and id S give
        // "ppe_nego_msg|P|S".
        request.addProperty("payload", String.format("ppe_nego_msg|%s|%s", phone, signingId));
        request.addProperty("token", "ppe_nego_msg");

        Map<String, String> params = new HashMap<>(1);
        // The request JSON travels as text in one form field named json, not as a JSON body as in
        // GetSigning.
        params.put("json", request.toString());
        HttpRequest req = new HttpRequest(url);
        JsonObject resp = gson.fromJson(req.post(params).getResponseBody(), JsonObject.class);
        // Success needs retid 1 and code 0; otherwise errmsg is thrown as a RuntimeException.
        if (resp.get("retid").getAsInt() != 1 || resp.get("code").getAsInt() != 0) {
            throw new RuntimeException(resp.get("errmsg").getAsString());
        }

        // pkt_json sits at the top level of this reply, not under payload.
        JsonArray array = resp.getAsJsonArray("pkt_json");
        ArrayList<SigningNegoBean> list = new ArrayList<>(array.size());
        for (JsonElement e : array) {
            list.add(gson.fromJson(e, SigningNegoBean.class));
        }
        return list;
    }

}
