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

/** The dispatch message: fetched by fleet and car; OK sets the dispatch switch and text, a failure with no text turns dispatch on. */
@RunWith(RobolectricTestRunner.class)
public class DispatchMessageTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void okSetsTheSwitchAndTextAndAFailureWithoutTextTurnsDispatchOn() throws Exception {
        GlobalState.deviceId = "F1";
        GlobalState.helpUrl = "CAR-1";
        backend.reply("{\"status\":\"OK\",\"dispatch\":false,\"body\":\"停派\"}");
        runThrough(new DispatchMessageTask());
        assertTrue(backend.query().contains("fleetid=F1"));
        assertTrue(backend.query().contains("carno=CAR-1"));
        assertEquals(false, GlobalState.isFirstLaunch);
        assertEquals("停派", GlobalState.deviceUuid);

        GlobalState.deviceUuid = "";
        backend.reply("down");
        runThrough(new DispatchMessageTask());
        assertEquals(true, GlobalState.isFirstLaunch);
    }
}
