package com.zalsalix.onedrv.onedrive.Utils.Signing;

import N.d_2;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.param.e_2;
import app.param.l_2;
import app.net.HttpRequest;

/**
 * Checks one work id once. "OK" returns STATUS_OK with the server's msg, and "POLLING" returns
 * STATUS_POLLING with a null message. Any other status throws with msg.
 */
public class GetTransResult extends ResultTask<d_2> {

    public static final int STATUS_ERROR   = -1;
    public static final int STATUS_POLLING = 0;
    public static final int STATUS_OK      = 1;

    private static final String url = "https://notify.payservice.example/paycmd/cgi/get.do/midPayWidGet";

    private final String workId;

    public GetTransResult(String workId, ResultListener<d_2> listener) {
        super(listener);
        this.workId = workId;
    }

    @Override
    public d_2 run() {
        e_2 gson = new e_2();
        l_2 request = new l_2();
        request.u("work_id", workId);

        HttpRequest req = new HttpRequest(url);
        l_2 resp = gson.h(req.postJson(request).execute(), l_2.class);
        if ("OK".equals(resp.x("status").h())) {
            return new d_2(STATUS_OK, resp.x("msg").h());
        }else if ("POLLING".equals(resp.x("status").h())) {
            return new d_2(STATUS_POLLING, null);
        }else {
            throw new RuntimeException(resp.x("msg").h());
        }
    }

}
