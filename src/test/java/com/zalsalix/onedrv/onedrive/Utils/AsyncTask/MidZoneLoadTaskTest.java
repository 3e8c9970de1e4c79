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

/** The A1 zones: a new list is kept under SERVICE_LIST and rebuilds GlobalState.historyList, from the cache when the server fails. */
@RunWith(RobolectricTestRunner.class)
public class MidZoneLoadTaskTest {
    public static final String ZONES = "{\"status\":\"OK\",\"version\":\"v3\",\"ver_status\":\"new\",\"zone\":{\"Z1\":{\"zonename\":\"東區\","
            + "\"zonetype\":\"A\",\"xy_list\":[[\"121500000\",\"25000000\"],[\"121600000\",\"25100000\"]],"
            + "\"xy_center\":{\"x\":\"121550000\",\"y\":\"25050000\"}}}}";

    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void keepsANewListAndRebuildsTheZonesFromTheCacheWhenTheServerFails() throws Exception {
        GlobalState.deviceId = "F1";
        GlobalState.mapStyle = "F1";
        backend.reply(ZONES);
        runToDone(cb -> new MidZoneLoadTask(context(), cb));
        assertEquals("A1", new JSONObject(backend.body()).getString("ztype"));
        assertEquals("v3", pref("SERVICE_LIST", "version"));
        assertEquals(1, GlobalState.historyList.size());
        RouteStop zone = (RouteStop) GlobalState.historyList.get(0);
        assertEquals("Z1", zone.title);
        assertEquals(25.05, zone.location.latitude, 1e-9);
        assertEquals(2, zone.waypoints.size());

        GlobalState.historyList.clear();
        backend.stop();
        runToDone(cb -> new MidZoneLoadTask(context(), cb));
        assertEquals(1, GlobalState.historyList.size());
    }
}
