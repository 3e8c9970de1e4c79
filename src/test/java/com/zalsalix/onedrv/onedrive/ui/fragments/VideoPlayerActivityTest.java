package com.zalsalix.onedrv.onedrive.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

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
        GlobalState.routeId = "M1";
        AtomicBoolean answered = new AtomicBoolean();
        backend.on("/api/v1/lesson/session", exchange -> {
            byte[] out = (exchange.getRequestMethod().equals("PUT") ? "{\"id\":42}" : "{}").getBytes();
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
            answered.set(true);
        });
        VideoPlayerActivity player = open();
        assertTrue(MainLoop.until(answered::get));
        int[] polls = {0};
        MainLoop.until(() -> ++polls[0] > 40); // lets the session id reach the screen
        JSONObject started = new JSONObject(backend.body());
        assertEquals("L1", started.getString("lessonId"));
        assertTrue(started.has("startTime"));

        close(player);
        assertEquals("POST", backend.method());
        assertEquals("/api/v1/lesson/session/42", backend.path());
        assertTrue(new JSONObject(backend.body()).has("endTime"));
    }

}
