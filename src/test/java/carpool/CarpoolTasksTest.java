package carpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.post.PostStorage;
import app.state.GlobalState;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The carpool GETs: the settings of a friend pair and the recommended friends, raw reply to the listener. */
@RunWith(RobolectricTestRunner.class)
public class CarpoolTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void findSettingSendsTheStoredNameOfTheFriendAndHandsOnTheReply() throws Exception {
        PostStorage.updateName("F7", "阿明");
        backend.reply("{\"setting\":1}");
        Object[] box = new Object[3];
        new FindSettingTask("F7", (charId, friendId, result) -> {
            box[1] = charId;
            box[2] = friendId;
            box[0] = result;
        }).start();
        assertTrue(MainLoop.until(() -> box[0] != null));

        assertEquals("{\"setting\":1}", box[0]);
        assertEquals("阿明", box[1]);
        assertEquals("/openfire/findsettingall", backend.path());
        assertEquals("charId=阿明&friendId=F7", backend.query());
    }

    @Test
    public void recommendFriendSendsTheRouteIdAsOneJsonParameter() throws Exception {
        GlobalState.driverMid = "M123";
        backend.reply("[\"a\"]");
        Object[] box = new Object[1];
        RecommendFriendTask task = new RecommendFriendTask(response -> box[0] = response);
        GlobalState.driverMid = "LATER";
        task.start();
        assertTrue(MainLoop.until(() -> box[0] != null));

        assertEquals("[\"a\"]", box[0]);
        assertTrue(backend.path().endsWith("/midGetRecommendFriend"));
        JSONObject json = new JSONObject(backend.query().substring("json=".length()));
        assertEquals("M123", json.getString("mid"));
        assertEquals("android", json.getString("os_type"));
    }
}
