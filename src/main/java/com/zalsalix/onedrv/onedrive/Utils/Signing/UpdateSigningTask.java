/*
 * Sends an "ADD" command to the RiderInfo endpoint that links the driver's phone to a signing
 * voucher and its company, together with the current coordinates. When a task is given, it also
 * sends the task id and a pair of fare-mode flags chosen by isFaraFix. run() returns true only
 * when both Svc and Api_ret in the reply equal 1, and otherwise throws a RuntimeException with the
 * server's Msg.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import app.state.GlobalState;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.Locale;

import app.net.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class UpdateSigningTask extends ResultTask {
    @NonNull
    private final String phone;
    @NonNull
    private final SigningBean signing;
    @NonNull
    private final boolean isFaraFix;
    /**
     * May be null; in that case the task id and both fare flags are left out of the request.
     */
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
        Gson gson = new Gson();

        JsonObject body = new JsonObject();
        body.addProperty("Cmd", "ADD");
        body.addProperty("PpeComid", signing.getCompanyId());
        body.addProperty("MainTel", phone);
        body.addProperty("PpeId", signing.getId());
        body.addProperty("MainQuota", "-1");
        if(task!= null){
            body.addProperty("TaskId", task.getId());
            // MeterFare and FixFare are always opposites: if isFaraFix is true, FixFare is "Y" and
            // MeterFare is "N".
            body.addProperty("MeterFare", isFaraFix?"N":"Y");
            body.addProperty("FixFare", isFaraFix?"Y":"N");
        }
        // Coordinates are sent as strings with six decimals in a fixed locale, so the output does
        // not depend on the device default; a latitude of 25.033 becomes "25.033000".
        body.addProperty("MainLati", String.format(Locale.TAIWAN, "%.6f", GlobalState.useFilteredLocation ? GlobalState.filteredLatitude : GlobalState.rawLatitude));
        body.addProperty("MainLong", String.format(Locale.TAIWAN, "%.6f", GlobalState.useFilteredLocation ? GlobalState.filteredLongitude : GlobalState.rawLongitude));

        String responseBody = new HttpRequest(url).postJson(body).getResponseBody();
        JsonObject response = (JsonObject) gson.fromJson(responseBody, JsonObject.class);
        // Both flags must equal 1; a missing key gives NullPointerException and a non-numeric
        // value makes getAsInt throw.
        if(response.get("Svc").getAsInt() !=1 || response.get("Api_ret").getAsInt() != 1 )
        {
            throw new RuntimeException(response.get("Msg").getAsString());
        }
        // Failure is reported only through exceptions, so the result is never false.
        return true;

    }
}
