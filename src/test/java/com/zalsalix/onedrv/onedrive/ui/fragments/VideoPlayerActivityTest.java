package com.zalsalix.onedrv.onedrive.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** A lesson video: opening starts a session for the lesson, closing ends that session and the screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private VideoPlayerActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("url", "http://127.0.0.1:1/v.mp4").putExtra("path_type", 1).putExtra("id", "L1");
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    private void close(VideoPlayerActivity player) {
        player.findViewById(R.id.video_panel_image_view).performClick();
        assertTrue(MainLoop.until(player::isFinishing));
    }

    @Test
    public void opensAndClosesTheLessonSession() throws Exception {
        GlobalState.driverMid = "M1";
        // the session requests, each as "METHOD path body" (other requests of the app are left out)
        List<String> session = new CopyOnWriteArrayList<>();
        backend.on("/api/v1/lesson/session", exchange -> {
            session.add(backend.method() + " " + backend.path() + " " + backend.body());
            byte[] out = (exchange.getRequestMethod().equals("PUT") ? "{\"id\":42}" : "{}").getBytes();
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        VideoPlayerActivity player = open();
        assertTrue(MainLoop.until(() -> !session.isEmpty()));
        int[] polls = {0};
        MainLoop.until(() -> ++polls[0] > 40); // lets the session id reach the screen
        assertTrue(session.get(0).startsWith("PUT /api/v1/lesson/session {"));
        JSONObject started = new JSONObject(session.get(0).substring(session.get(0).indexOf('{')));
        assertEquals("L1", started.getString("lessonId"));
        assertTrue(started.has("startTime"));

        close(player);
        assertTrue(MainLoop.until(() -> session.size() == 2));
        assertTrue(session.get(1).startsWith("POST /api/v1/lesson/session/42 {"));
        assertTrue(new JSONObject(session.get(1).substring(session.get(1).indexOf('{'))).has("endTime"));
    }

}
