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

/** The day's notice topic: kept in GlobalState.lastTopicName when the status is OK; start-up goes on either way. */
@RunWith(RobolectricTestRunner.class)
public class DayNotifyTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void keepsTheTopicOnlyWhenOk() throws Exception {
        GlobalState.routeId = "M1";
        backend.reply("{\"status\":\"OK\",\"msg\":\"topic-1\"}");
        runToDone(cb -> new DayNotifyTask(context(), cb));
        assertEquals("topic-1", GlobalState.lastTopicName);
        assertEquals("M1", new JSONObject(backend.body()).getString("mid"));
        assertEquals("/oneWeb/cgi/get.do/drvGetDayNotifyMsg", backend.path());

        backend.reply("{\"status\":\"ERR\",\"msg\":\"topic-2\"}");
        runToDone(cb -> new DayNotifyTask(context(), cb));
        assertEquals("topic-1", GlobalState.lastTopicName);
    }
}
