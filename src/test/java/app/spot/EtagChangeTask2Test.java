package app.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The eTag change request: posts the driver with flag "1"; only status OK is a success. */
@RunWith(RobolectricTestRunner.class)
public class EtagChangeTask2Test {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    /** Runs the task (its request goes to the local server, as the app.backend setting points it) and gives "ok", or "fail" with the response. */
    private String[] change() {
        String[] out = new String[2];
        EtagChangeTask2 task = new EtagChangeTask2(new AsyncResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                out[0] = "ok";
            }

            @Override
            public void onFailure(Boolean result, String request, String response, Exception e) {
                out[1] = response;
                out[0] = "fail";
            }
        });
        task.execute();
        assertTrue(MainLoop.until(() -> out[0] != null));
        return out;
    }

    @Test
    public void appliesForANewEtag() throws Exception {
        GlobalState.driverMid = "M5";
        backend.reply("{\"status\":\"OK\"}");

        assertEquals("ok", change()[0]);
        assertEquals("POST", backend.method());
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("M5", sent.getString("mid"));
        assertEquals("1", sent.getString("flag"));
    }

    @Test
    public void anyOtherStatusOrNoStatusFails() throws Exception {
        backend.reply("{\"status\":\"ERR\"}");
        assertEquals("{\"status\":\"ERR\"}", change()[1]);

        backend.reply("{}");
        assertEquals("fail", change()[0]);

    }
}
