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

/** The rate suggestion: the stored version goes out; a new one is kept in rateSuggestPrefs. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void keepsANewSuggestionAndSendsItsVersionNextTime() {
        GlobalState.isDisconnecting = false;
        backend.reply("{\"status\":\"OK\",\"ver_status\":\"new\",\"version\":\"7\",\"rate_inc\":\"+5%\",\"rate_inc_title\":\"調價\"}");
        runToDone(cb -> new VersionCheckTask(context(), cb));
        assertEquals("7", pref(PrefsHelper.rateSuggestPrefs, "version"));
        assertEquals("調價", pref(PrefsHelper.rateSuggestPrefs, "title"));
        assertEquals("+5%", pref(PrefsHelper.rateSuggestPrefs, "text"));
        assertTrue(GlobalState.isDisconnecting);

        backend.reply("{\"status\":\"ERR\"}");
        runToDone(cb -> new VersionCheckTask(context(), cb));
        assertTrue(backend.query().contains("version=7"));
        assertEquals("+5%", pref(PrefsHelper.rateSuggestPrefs, "text"));
    }
}
