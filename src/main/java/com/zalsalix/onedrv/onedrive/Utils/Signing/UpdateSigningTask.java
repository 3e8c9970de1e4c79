package com.zalsalix.onedrv.onedrive.Utils.Signing;

import app.state.GlobalState;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.Locale;

import app.net.HttpRequest;
import app.param.e_2;
import app.param.l_2;

/**
 * Sends Cmd ADD to register the phone against the signing's company. run() either returns true or
 * throws.
 */
public class UpdateSigningTask extends ResultTask {
    @NonNull
    private final String phone;
    @NonNull
    private final SigningBean signing;
    @NonNull
    private final boolean isFaraFix;
    private final SigningBean.SigningTask task;
    private static final String url = "https://api.example/ebill/RiderInfo.php";

    public UpdateSigningTask(@NonNull String phone, @NonNull SigningBean signing, @NonNull boolean isFaraFix, SigningBean.SigningTask task, ResultListener listener) {
        super(listener);
        this.phone = phone;
        this.signing = signing;
        this.isFaraFix = isFaraFix;
        this.task = task;
    }

    @Override
    public Boolean run() {
        e_2 gson = new e_2();

        l_2 body = new l_2();
        body.u("Cmd", "ADD");
        body.u("PpeComid", signing.getCompanyId());
        body.u("MainTel", phone);
        body.u("PpeId", signing.getId());
        body.u("MainQuota", "-1");
        // Without a task, the fare fields are omitted. When sent, MeterFare and FixFare are always
        // opposites.
        if(task!= null){
            body.u("TaskId", task.getId());
            body.u("MeterFare", isFaraFix?"N":"Y");
            body.u("FixFare", isFaraFix?"Y":"N");
        }
        // Coordinates are formatted to six decimals, e.g. 25.0339641 becomes "25.033964".
        body.u("MainLati", String.format(Locale.TAIWAN, "%.6f", GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude));
        body.u("MainLong", String.format(Locale.TAIWAN, "%.6f", GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude));

        String responseBody = new HttpRequest(url).setJsonBody(body).execute();
        l_2 response = (l_2) gson.h(responseBody, l_2.class);
        // Svc and Api_ret must both be 1. Anything else throws with the server's Msg.
        if(response.x("Svc").b() !=1 || response.x("Api_ret").b() != 1 )
        {
            throw new RuntimeException(response.x("Msg").h());
        }
        return true;

    }
}
