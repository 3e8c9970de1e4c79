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

/** The service-desk phones: Group=<deviceId> posted as a form; title, content, phones and agents cached in phoneDataPrefs. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void postsTheGroupAndCachesTheLists() {
        GlobalState.deviceId = "F1";
        backend.reply("{\"title\":\"客服\",\"content\":\"c\",\"phone\":[\"0800\"],\"agent\":[]}");
        runToDone(cb -> new PhoneServiceTask(context(), cb));
        assertEquals("Group=F1", backend.body());
        assertEquals("客服", pref(PrefsHelper.phoneDataPrefs, "title"));
        assertEquals("[\"0800\"]", pref(PrefsHelper.phoneDataPrefs, "phoneList"));
        assertEquals("[]", pref(PrefsHelper.phoneDataPrefs, "agentList"));

        backend.reply("{\"title\":\"new\"}");
        runToDone(cb -> new PhoneServiceTask(context(), cb));
        assertEquals("客服", pref(PrefsHelper.phoneDataPrefs, "title"));
    }
}
