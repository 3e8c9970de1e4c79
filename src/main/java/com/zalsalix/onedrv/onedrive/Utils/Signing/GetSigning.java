/*
 * Looks up the signing accounts for a phone number with one JSON POST and returns them as
 * SigningBean objects that Gson parses from the reply's payload.pkt_json array.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import app.net.HttpRequest;

public class GetSigning extends ResultTask {

    private static final String url = "https://api.payservice.example/ebill/ppe_exec_sp.php";

    @NonNull
    private final String phone;

    public GetSigning(@NonNull String phone, ResultListener listener) {
        super(listener);
        this.phone = phone;
    }

    @Override
    public ArrayList<SigningBean> run() {
        Gson gson = new Gson();
        JsonObject request = new JsonObject();
        // These request fields are fixed; only tel varies, and it comes from the constructor.
        request.addProperty("exec_spid", "uinfo2V4");
        request.addProperty("tel", phone);
        request.addProperty("cflag", "0");
        request.addProperty("bill_type", "");
        request.addProperty("ppe_comid", "");
        request.addProperty("drv", "1");

        HttpRequest req = new HttpRequest(url);
        JsonObject resp = gson.fromJson(req.postJson(request).getResponseBody(), JsonObject.class);
        // Both Svc and Api_ret must equal 1. Otherwise the server's Msg is thrown as a
        // RuntimeException and no list is returned.
        if (resp.get("Svc").getAsInt() != 1 || resp.get("Api_ret").getAsInt() != 1) {
            throw new RuntimeException(resp.get("Msg").getAsString());
        }

        JsonArray array = resp.getAsJsonObject("payload").getAsJsonArray("pkt_json");
        // Each array element maps to a SigningBean through its @SerializedName keys; an empty
        // array gives an empty list.
        ArrayList<SigningBean> list = new ArrayList<>(array.size());
        for (JsonElement e : array) {
            list.add(gson.fromJson(e, SigningBean.class));
        }
        return list;
    }

}
