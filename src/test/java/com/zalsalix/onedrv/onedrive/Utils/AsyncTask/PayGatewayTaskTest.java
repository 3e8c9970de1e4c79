package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.context;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.pref;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.runToDone;

import app.net2.PrefsHelper;
import app.net2.RouteStop;
import app.state.GlobalState;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The pay gateway call: one GET with the request JSON in the "json" parameter; OK or ERR back. */
@RunWith(RobolectricTestRunner.class)
public class PayGatewayTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private String run() {
        AtomicReference<Object> out = new AtomicReference<>();
        new PayGatewayTask(new AsyncResultCallback() {
            @Override
            public void onSuccess(Object result) {
                out.set(result);
            }

            @Override
            public void onFailure(Object result, String request, String response, Exception e) {
                out.set(result);
            }
        }).execute();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return (String) out.get();
    }

    @Test
    public void sendsTheWorkInOneJsonParameter() throws Exception {
        GlobalState.mapTile = "W1";
        backend.reply("{\"status\":\"OK\"}");
        assertEquals("OK", run());
        JSONObject sent = new JSONObject(backend.query().substring("json=".length()));
        assertEquals("pay_hgw", sent.getString("target"));
        assertEquals("W1", sent.getString("work_id"));

        backend.reply("{\"status\":\"NO\"}");
        assertEquals("ERR", run());
        backend.reply("x");
        assertEquals("ERR", run());
    }
}
