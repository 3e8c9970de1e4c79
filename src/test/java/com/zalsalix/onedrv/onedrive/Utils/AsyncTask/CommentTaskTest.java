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

/** A rating of the passenger: PUT with work id, rate and comment; the fixed success text, or a failure with the server's msg. */
@RunWith(RobolectricTestRunner.class)
public class CommentTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private Object[] run() {
        AtomicReference<Object[]> out = new AtomicReference<>();
        new CommentTask("W1", 2, "late", new AsyncResultCallback() {
            @Override
            public void onSuccess(Object result) {
                out.set(new Object[]{result});
            }

            @Override
            public void onFailure(Object result, String request, String response, Exception e) {
                out.set(new Object[]{result, e});
            }
        }).execute();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void putsTheRatingAndReportsSuccess() throws Exception {
        backend.reply("{\"status\":\"OK\"}");
        assertEquals("新增客訴單成功", run()[0]);
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("PUT", backend.method());
        assertEquals("W1", sent.getString("work_id"));
        assertEquals(2, sent.getInt("rate"));
        assertEquals("late", sent.getString("comment"));
    }

    @Test
    public void aRefusalCarriesTheServersMessage() {
        backend.reply("{\"status\":\"ERR\",\"msg\":\"已評價\"}");
        Object[] r = run();
        assertEquals("新增客訴單失敗", r[0]);
        assertEquals("已評價", ((Exception) r[1]).getMessage());

        backend.reply("oops");
        assertEquals("新增客訴單失敗", run()[0]);
    }
}
