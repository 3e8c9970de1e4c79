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

/** The start-up announcement request: PUT with the driver's mid and car functions; start-up goes on whatever comes back. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void putsTheDriversFunctionsAndReportsDoneEvenWhenTheServerIsDown() throws Exception {
        GlobalState.routeId = "M1";
        runToDone(cb -> new AnnouncementTask(context(), cb));
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("PUT", backend.method());
        assertEquals("/oneWeb/cgi/get.do/oneDrvAnnounce", backend.path());
        assertEquals("M1", sent.getString("mid"));
        assertEquals("1", sent.getJSONObject("car_func").getString("widpay"));

        backend.stop();
        runToDone(cb -> new AnnouncementTask(context(), cb));
    }
}
