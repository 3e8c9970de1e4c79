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

/** The service lists: master and post lists fetched, stored and parsed; a failed fetch falls back to the stored ones. */
@RunWith(RobolectricTestRunner.class)
public class ServiceListLoadTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void fetchesKeepsAndFallsBackToTheStoredLists() throws Exception {
        GlobalState.showAllSvc = "";
        backend.reply("{\"status\":\"ok\",\"data\":{\"table_output\":[{\"rt_json\":{\"lastUpdate\":\"T1\","
                + "\"svcMaster\":{\"listSvcId\":[{\"svcId\":\"S1\"}]},"
                + "\"svcPost\":{\"listSvcId\":[{\"svcId\":\"P1\",\"flag\":0},{\"svcId\":\"P2\",\"flag\":1}]}}}]}}");
        runToDone(cb -> new ServiceListLoadTask(context(), cb));
        assertEquals("onedrv_spGetSvcJson", new JSONObject(backend.body()).getString("sp_name"));
        assertEquals(2, GlobalState.postSvcIds.size());
        assertEquals(1, GlobalState.postSvcList.size());
        assertEquals(1, GlobalState.reserveSvcList.size());

        GlobalState.postSvcList.clear();
        GlobalState.reserveSvcList.clear();
        backend.reply("{\"status\":\"fail\"}");
        runToDone(cb -> new ServiceListLoadTask(context(), cb));
        assertEquals("T1", new JSONObject(backend.body()).getString("lastUpdate"));
        assertEquals(1, GlobalState.postSvcList.size());
        assertEquals(1, GlobalState.reserveSvcList.size());
    }
}
