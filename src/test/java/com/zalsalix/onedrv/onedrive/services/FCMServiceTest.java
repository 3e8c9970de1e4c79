package com.zalsalix.onedrv.onedrive.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import app.event.EventMessage;

import com.google.firebase.messaging.RemoteMessage;
import com.zalsalix.onedrv.onedrive.StartPage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push's data: svcId and msg go on the bus as a "Z" command, title and msg become a notification that opens StartPage. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final List<JSONObject> posted = new CopyOnWriteArrayList<>();
    private FCMService service;

    @Subscribe
    public void onMessage(EventMessage message) {
        posted.add(message.payload);
    }

    @Before
    public void start() {
        service = Robolectric.setupService(FCMService.class);
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void messagePushBecomesADispatchCommandAndANotification() throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("fleet").addData("svcId", "message")
                .addData("title", "公告").addData("msg", "明日停駛").addData("page", "news").build());

        JSONObject command = posted.get(0);
        assertEquals("dph", command.getJSONObject("info").getString("svcid"));
        assertEquals("Z", command.getJSONObject("data").getString("cmd"));
        assertEquals("明日停駛", command.getJSONObject("data").getString("msg"));
        assertEquals("", command.getJSONObject("data").getString("type"));

        Notification shown = notifications().get(notifications().size() - 1);
        assertEquals("公告", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(StartPage.class.getName(), open.getComponent().getClassName());
        assertEquals("news", open.getStringExtra("page"));
        assertEquals("{}", open.getStringExtra("param"));
    }

    @Test
    public void inspectionPushInTheForegroundJumpsToItsTabInstead() throws Exception {
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        posted.clear();
        int before = notifications().size();
        service.onMessageReceived(new RemoteMessage.Builder("fleet").addData("title", "待檢驗")
                .addData("msg", "請回廠").addData("page", "wait_inspect").addData("para", "{\"car\":\"A1\"}").build());

        assertEquals(before, notifications().size());
        JSONObject jump = posted.get(0).getJSONObject("data");
        assertEquals("JUMP_TAB", jump.getString("cmd"));
        assertEquals("wait_inspect", jump.getString("page"));
        assertEquals("A1", jump.getJSONObject("param").getString("car"));
    }

    @Test
    public void pushWithoutMessageDoesNothing() {
        int before = notifications().size();
        service.onMessageReceived(new RemoteMessage.Builder("fleet").addData("svcId", "dph").addData("title", "t").build());

        assertTrue(posted.isEmpty());
        assertEquals(before, notifications().size());
    }
}
