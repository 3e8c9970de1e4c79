/*
 * Polls the result of one work id with a JSON POST and maps the reply's status field to a (status
 * code, message) pair.
 */
package com.zalsalix.onedrv.onedrive.Utils.Signing;

import androidx.core.util.Pair;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.net.HttpRequest;

public class GetTransResult extends ResultTask {

    public static final int STATUS_ERROR   = -1;
    public static final int STATUS_POLLING = 0;
    public static final int STATUS_OK      = 1;

    private static final String url = "https://notify.payservice.example/paycmd/cgi/get.do/midPayWidGet";

    private final String workId;

    public GetTransResult(String workId, ResultListener listener) {
        super(listener);
        this.workId = workId;
    }

    @Override
    public Pair<Integer, String> run() {
        Gson gson = new Gson();
        JsonObject request = new JsonObject();
        request.addProperty("work_id", workId);

        HttpRequest req = new HttpRequest(url);
        JsonObject resp = gson.fromJson(req.postJson(request).getResponseBody(), JsonObject.class);
        // "OK" maps to (STATUS_OK, msg) and "POLLING" to (STATUS_POLLING, null). Any other status
        // is thrown as a RuntimeException carrying msg rather than returned as a pair.
        if ("OK".equals(resp.get("status").getAsString())) {
            return new Pair<>(STATUS_OK, resp.get("msg").getAsString());
        }else if ("POLLING".equals(resp.get("status").getAsString())) {
            // The message of a polling pair is null, so callers must check the code before reading
            // it.
            return new Pair<>(STATUS_POLLING, null);
        }else {
            throw new RuntimeException(resp.get("msg").getAsString());
        }
    }

}
