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

/** The login help links: version, help and terms URLs kept in the login_help preferences, then the callback. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private String run() {
        AtomicReference<String> out = new AtomicReference<>();
        new AppVersionTask(context(), new AsyncResultCallback() {
            @Override
            public void onSuccess(Object result) {
                out.set("ok");
            }

            @Override
            public void onFailure(Object result, String request, String response, Exception e) {
                out.set("fail");
            }
        }).execute(new String[0]);
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void keepsTheThreeUrlsAndSaysSo() throws Exception {
        backend.reply("{\"version\":\"2.0\",\"HelpUrl\":\"http://h\",\"ServiceTermsUrl\":\"http://t\"}");
        assertEquals("ok", run());
        assertEquals("login_json", new JSONObject(backend.body()).getString("name"));
        assertEquals("2.0", pref(PrefsHelper.loginHelpPrefs, "version"));
        assertEquals("http://h", pref(PrefsHelper.loginHelpPrefs, "helpUrl"));
        assertEquals("http://t", pref(PrefsHelper.loginHelpPrefs, "privacyPolicyUrl"));
    }

    @Test
    public void aReplyMissingAUrlFailsAndKeepsNothing() {
        backend.reply("{\"version\":\"2.0\",\"HelpUrl\":\"http://h\"}");
        assertEquals("fail", run());
        assertEquals("", pref(PrefsHelper.loginHelpPrefs, "version"));
    }
}
