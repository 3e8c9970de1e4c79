package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.net2.HttpUtils;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import chat2.ChatMessage;

import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import model.ChatMessageData;
import network.ResponseCollector;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/**
 * The chat's MQTT link, against a real broker (Debian's mosquitto) on 127.0.0.1: it connects with the MQTT settings
 * the start-up fetch kept, and a post published on a subscribed topic reaches the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttManagerTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private Process broker;
    private int port;

    @Before
    public void startBroker() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                if (System.currentTimeMillis() > deadline) throw notYet;
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stopBroker() {
        MqttManager.destroyInstance();
        ReflectionHelpers.setStaticField(MqttManager.class, "connected", false); // a disconnect leaves it set
        GlobalState.setMqttInfo(null);
        GlobalState.driverMid = null;
        broker.destroy();
    }

    private void settingsFetched(Context context) throws Exception {
        backend.reply(new JSONObject().put("status", "OK").put("client_id", "drv-m1").put("password", "pw")
                .put("host", "127.0.0.1").put("port", port).put("mode", 0).toString());
        GlobalState.setMqttInfo(new MqttInfoItem()); // as the application's start leaves it
        GlobalState.accountName = "drv";
        GlobalState.driverMid = "M1";
        // the start-up network check fetches the settings and keeps them (LoadServiceActivity.checkNetwork)
        ResponseCollector collector = new ResponseCollector();
        collector.store(context, HttpUtils.createClient(5000L).newCall(collector.build()).execute());
    }

    @Test
    public void connectsWithTheFetchedSettingsAndDeliversAPostOnItsTopic() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        settingsFetched(context);
        assertEquals("/ccMqtt/cgi.py36/get.do/midGetMqttInfo", backend.path());
        assertEquals("M1", new JSONObject(backend.query().substring("json=".length())).getString("mid"));
        assertEquals("drv-m1", new JSONObject(PrefsHelper.readString(context, PrefsHelper.mqttVarsPrefs, "mqtt_vars", "{}"))
                .getString("client_id"));

        MqttManager manager = MqttManager.getInstance();
        assertTrue(MainLoop.until(MqttManager::isConnected));
        List<ChatMessage> posts = new CopyOnWriteArrayList<>();
        manager.addListener((topic, post) -> posts.add(post));
        manager.subscribeTopic("post/R1");

        MqttClient passenger = new MqttClient("tcp://127.0.0.1:" + port, "sender", new MemoryPersistence());
        passenger.connect();
        // Retained, so it reaches the subscription whenever that lands.
        passenger.publish("post/R1", "{\"chat\":{\"text\":\"明天八點集合\"}}".getBytes(StandardCharsets.UTF_8), 1, true);
        passenger.disconnect();

        assertTrue(MainLoop.until(() -> !posts.isEmpty()));
        assertEquals("明天八點集合", posts.get(0).getContent());
        assertEquals(0, posts.get(0).getType());
    }

    @Test
    public void aSystemNoticeOfAWordTypeIsDeliveredAsText() throws Exception {
        settingsFetched(RuntimeEnvironment.getApplication());
        MqttManager manager = MqttManager.getInstance();
        assertTrue(MainLoop.until(MqttManager::isConnected));
        List<ChatMessage> posts = new CopyOnWriteArrayList<>();
        manager.addListener((topic, post) -> posts.add(post));
        manager.subscribeTopic("post/R1");

        MqttClient fleet = new MqttClient("tcp://127.0.0.1:" + port, "fleet", new MemoryPersistence());
        fleet.connect();
        fleet.publish("post/R1", "{\"type\":\"notice\",\"body\":\"今日停班\"}".getBytes(StandardCharsets.UTF_8), 1, true);
        fleet.disconnect();

        assertTrue(MainLoop.until(() -> !posts.isEmpty()));
        assertEquals("今日停班", posts.get(0).getContent());
        assertEquals(0, posts.get(0).getType());
    }

    @Test
    public void publishesTheDriversPostOnItsTopic() throws Exception {
        settingsFetched(RuntimeEnvironment.getApplication());
        MqttManager manager = MqttManager.getInstance();
        assertTrue(MainLoop.until(MqttManager::isConnected));
        MqttClient member = new MqttClient("tcp://127.0.0.1:" + port, "member", new MemoryPersistence());
        member.connect();
        List<String> got = new CopyOnWriteArrayList<>();
        member.subscribe("post/R1", (topic, message) -> got.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        ChatMessageData post = new ChatMessageData();
        post.setText("大家好");
        manager.publishPost("post/R1", post, 0);

        assertTrue(MainLoop.until(() -> !got.isEmpty()));
        member.disconnect();
        assertTrue(got.get(0), got.get(0).contains("\"text\":\"大家好\""));
    }
}
