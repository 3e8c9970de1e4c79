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

/** The reassignment (gaipai) message: cached in dphVarsPrefs only when OK; start-up goes on either way. */
@RunWith(RobolectricTestRunner.class)
public class GaiPaiTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void cachesOnlyAnOkMessage() {
        GlobalState.deviceId = "F1";
        backend.reply("{\"status\":\"ERR\"}");
        runToDone(cb -> new GaiPaiTask(context(), cb));
        assertEquals("", pref(PrefsHelper.dphVarsPrefs, "gaiPai"));
        assertTrue(backend.query().contains("fleetid=F1"));

        String ok = "{\"status\":\"OK\",\"bookReassignEnabled\":true}";
        backend.reply(ok);
        runToDone(cb -> new GaiPaiTask(context(), cb));
        assertEquals(ok, pref(PrefsHelper.dphVarsPrefs, "gaiPai"));
        assertTrue(PrefsHelper.readBoolean(context(), PrefsHelper.dphVarsPrefs, "bookReassignEnabled", false));
    }
}
