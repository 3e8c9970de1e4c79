package com.zalsalix.onedrv.onedrive.Utils.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.context;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.pref;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.runThrough;
import static com.zalsalix.onedrv.onedrive.Utils.AsyncTask.StartTasks.runToDone;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The driver's score: POSTed by fleet and car, shown as "score   N份" with "-" for a missing part. */
@RunWith(RobolectricTestRunner.class)
public class DriverScoreTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private String run() {
        AtomicReference<Object> out = new AtomicReference<>();
        new DriverScoreTask(context(), out::set).execute(new String[0]);
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get().toString();
    }

    @Test
    public void postsTheCarAndShowsScoreAndCount() throws Exception {
        GlobalState.deviceId = "F1";
        backend.reply("{\"score\":\"95\",\"total_num\":\"12\"}");
        assertEquals("95   12份", run());
        assertEquals("POST", backend.method());
        assertEquals("F1", new JSONObject(backend.body()).getString("fleetid"));

        backend.reply("{}");
        assertEquals("-   -份", run());
    }
}
