package com.zalsalix.onedrv.onedrive.Utils.Signing;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;

import app.param.e_2;
import app.param.g_2;
import app.param.j_2;
import app.param.l_2;
import app.net.HttpRequest;

/**
 * Looks up the signing accounts for a phone number. Throws RuntimeException with the server's
 * "Msg" unless both Svc and Api_ret equal 1.
 */
public class GetSigning extends ResultTask<ArrayList<SigningBean>> {

    private static final String url = "https://api.payservice.example/ebill/ppe_exec_sp.php";

    @NonNull
    private final String phone;

    public GetSigning(@NonNull String phone, ResultListener<ArrayList<SigningBean>> listener) {
        super(listener);
        this.phone = phone;
    }

    @Override
    public ArrayList<SigningBean> run() {
        e_2 gson = new e_2();
        l_2 request = new l_2();
        request.u("exec_spid", "uinfo2V4");
        request.u("tel", phone);
        request.u("cflag", "0");
        request.u("bill_type", "");
        request.u("ppe_comid", "");
        request.u("drv", "1");

        HttpRequest req = new HttpRequest(url);
        l_2 resp = gson.h(req.postJson(request).execute(), l_2.class);
        if (resp.x("Svc").b() != 1 || resp.x("Api_ret").b() != 1) {
            throw new RuntimeException(resp.x("Msg").h());
        }

        // The entries sit under payload.pkt_json. Each element is mapped onto SigningBean by its
        // annotated key names.
        g_2 array = resp.A("payload").y("pkt_json");
        ArrayList<SigningBean> list = new ArrayList<>(array.size());
        for (j_2 e : array) {
            list.add(gson.j(e, SigningBean.class));
        }
        return list;
    }

}
