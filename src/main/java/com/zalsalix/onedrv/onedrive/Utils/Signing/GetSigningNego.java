package com.zalsalix.onedrv.onedrive.Utils.Signing;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.param.e_2;
import app.param.g_2;
import app.param.j_2;
import app.param.l_2;
import app.net.HttpRequest;

/**
 * Fetches negotiated trips for one signing account. The request object is sent as the form field
 * "json", not as a JSON body.
 */
public class GetSigningNego extends ResultTask<ArrayList<SigningNegoBean>> {

    private static final String url = "https://gateway.payservice.example/redir/get.do/redir";

    @NonNull
    private final String phone;

    @NonNull
    private final String signingId;

    public GetSigningNego(@NonNull String phone, @NonNull String signingId, ResultListener<ArrayList<SigningNegoBean>> listener) {
        super(listener);

        this.phone = phone;
        this.signingId = signingId;
    }

    @Override
    public ArrayList<SigningNegoBean> run() {
        e_2 gson = new e_2();
        l_2 request = new l_2();
        request.u("mid", phone);
        request.u("target", "pay_sgw_b64");
        // For phone P and signingId S this gives "ppe_nego_msg|P|S".
        request.u("payload", String.format("ppe_nego_msg|%s|%s", phone, signingId));
        request.u("token", "ppe_nego_msg");

        Map<String, String> params = new HashMap<>(1);
        params.put("json", request.toString());
        HttpRequest req = new HttpRequest(url);
        l_2 resp = gson.h(req.post(params).execute(), l_2.class);
        // Success needs retid 1 and code 0. Anything else throws with the server's "errmsg".
        if (resp.x("retid").b() != 1 || resp.x("code").b() != 0) {
            throw new RuntimeException(resp.x("errmsg").h());
        }

        // Here pkt_json is at the top level, unlike GetSigning, where it is under payload.
        g_2 array = resp.y("pkt_json");
        ArrayList<SigningNegoBean> list = new ArrayList<>(array.size());
        for (j_2 e : array) {
            list.add(gson.j(e, SigningNegoBean.class));
        }
        return list;
    }

}
