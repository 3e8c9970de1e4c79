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

/** A receipt photo: the file goes up as multipart with the wid and stop in the json query; the reply text comes back, "" on failure. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final org.junit.rules.TemporaryFolder dir = new org.junit.rules.TemporaryFolder();

    private String run(java.io.File photo) throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        new PhotoUploadTask(photo, out::set, "W1", "2").execute();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return (String) out.get();
    }

    @Test
    public void uploadsTheFileAndGivesTheReply() throws Exception {
        java.io.File photo = dir.newFile("p.png");
        java.nio.file.Files.write(photo.toPath(), "PIXELS".getBytes());
        backend.reply("{\"status\":\"OK\"}");
        assertEquals("{\"status\":\"OK\"}", run(photo));
        assertEquals("/uploadapi/api/photo/uploadpic", backend.path());
        JSONObject sent = new JSONObject(backend.query().substring("json=".length()));
        assertEquals("W1", sent.getString("wid"));
        assertEquals("receipt", sent.getString("type"));
        assertTrue(backend.body().contains("name=\"img_upload\"") && backend.body().contains("PIXELS"));

        backend.status(500);
        assertEquals("", run(photo));
    }
}
