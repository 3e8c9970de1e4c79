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

/** The station zones: no ztype; a new list is kept under ZONE_LIST and rebuilds GlobalState.stationList. */
@RunWith(RobolectricTestRunner.class)
public class ZoneListLoadTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void keepsANewListAndRebuildsTheStations() throws Exception {
        GlobalState.deviceId = "F1";
        GlobalState.mapStyle = "F1";
        backend.reply(MidZoneLoadTaskTest.ZONES);
        runToDone(cb -> new ZoneListLoadTask(context(), cb));
        assertTrue(!new JSONObject(backend.body()).has("ztype"));
        assertEquals("v3", pref("ZONE_LIST", "version"));
        assertEquals("東區", ((RouteStop) GlobalState.stationList.get(0)).address);
    }
}
