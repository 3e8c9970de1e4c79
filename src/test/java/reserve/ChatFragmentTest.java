package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.net2.BaseListAdapter;
import app.state.GlobalState;

import chat.MqttManager;
import chat2.ChatMessage;
import chat2.Room;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/**
 * A friend's room (ChatFragment, opened from 好友 with its room): the messages of the room's topic shown and read, one
 * typed and a picture from the gallery published there; the canned messages by tab into the input; the admin menu's pages, each for the same room.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private MainActivity main;
    private ChatFragment room;
    private View page;

    private void opened(String apiKey) throws Exception {
        if (apiKey != null) GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo("{\"apiKey\":\"" + apiKey + "\"}"));
        main = fixture.main(new Fragment());
        room = MainScreen.show(main, ChatFragment.newInstance(new Gson().fromJson("{\"name\":\"李大華\",\"topic\":\"post/F1\"}", Room.class)));
        page = room.requireView();
    }

    /** Taps the admin menu's entry, back on the room's page. */
    private View adminPage(String entry, Class<? extends Fragment> type) {
        MainScreen.tap(room.requireView(), "管理");
        MainScreen.tap(ShadowDialog.getLatestDialog(), entry);
        return MainScreen.shown(main, type).requireView();
    }

    private static String text(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_message)).getText().toString();
    }

    /** An admin page of drivers: the room's name in its header, the first listed; one added by its mid for the room, the first taken out by its client id once confirmed (a cancel leaves it). */
    private void peoplePage(String entry, Class<? extends Fragment> type, int header, int row, String first, String button,
                            AtomicReference<String> asked, AtomicReference<String> removed) {
        View people = adminPage(entry, type);
        assertEquals("李大華", ((TextView) people.findViewById(header)).getText().toString());
        assertTrue(MainLoop.until(() -> people.findViewById(row) != null));
        assertEquals(first, ((TextView) people.findViewById(row)).getText().toString());
        MainScreen.tap(people, button);
        ((EditText) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.inputContainer)).getChildAt(0)).setText("M0003");
        MainScreen.tap(ShadowDialog.getLatestDialog(), "新增");
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null));
        assertTrue(asked.get(), asked.get().contains("topic=post%2FF1") && asked.get().contains("name=M0003"));
        MainScreen.tap(ShadowDialog.getLatestDialog(), "完成");
        View listed = people.findViewById(row);
        while (!(listed.getParent() instanceof RecyclerView)) listed = (View) listed.getParent();
        listed.performLongClick();
        MainScreen.tap(ShadowDialog.getLatestDialog(), "取消");
        // nothing is left spinning over the page
        assertTrue(!((android.app.Dialog) ReflectionHelpers.getField(MainScreen.shown(main, type), "loadingDialog")).isShowing());
        listed.performLongClick();
        MainScreen.tap(ShadowDialog.getLatestDialog(), "確認");
        assertTrue(MainLoop.until(() -> removed.get() != null));
        assertTrue(removed.get(), removed.get().contains("topic=post%2FF1") && removed.get().contains("other_client_id=mid.M0005"));
        MainScreen.tap(people, "返回");
    }

    @Test
    public void showsTheRoomsMessagesAndPublishesOneTyped() throws Exception {
        Process broker;
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).start();
        try {
            int at = port;
            assertTrue(MainLoop.until(() -> {
                try (Socket up = new Socket("127.0.0.1", at)) {
                    return true;
                } catch (java.io.IOException down) {
                    return false;
                }
            }));
            GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo(new JSONObject().put("status", "OK").put("client_id", "mid.M0001")
                    .put("password", "pw").put("host", "127.0.0.1").put("port", port).put("mode", 0).toString()));
            opened(null);
            assertEquals("李大華", ((TextView) page.findViewById(R.id.textView_title)).getText().toString());
            assertTrue(MainLoop.until(MqttManager::isConnected));
            MqttManager.getInstance().subscribeTopic("post/F2");
            MqttManager.getInstance().subscribeTopic("post/F1");
            MqttClient friend = new MqttClient("tcp://127.0.0.1:" + port, "friend", new MemoryPersistence());
            friend.connect();
            List<String> got = new CopyOnWriteArrayList<>();
            friend.subscribe("post/F1", (topic, message) -> got.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            // retained, so they reach the app's subscriptions whenever those land
            friend.publish("post/F2", "{\"chat\":{\"text\":\"別的聊天室\"}}".getBytes(StandardCharsets.UTF_8), 1, true);
            friend.publish("post/F1", "{\"chat\":{\"text\":\"明天見\"}}".getBytes(StandardCharsets.UTF_8), 1, true);
            RecyclerView list = page.findViewById(R.id.content);
            assertTrue(MainLoop.until(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1));
            assertEquals("明天見", text(list, 0));
            friend.publish("post/F1", "{\"chat\":{\"scrolling\":{\"id\":\"s1\",\"text\":\"今晚大雨\"}}}".getBytes(StandardCharsets.UTF_8), 1, false);
            RecyclerView header = page.findViewById(R.id.header_content);
            assertTrue(MainLoop.until(() -> header.getChildCount() == 1));
            assertEquals("今晚大雨", ((TextView) header.getChildAt(0)).getText().toString());
            // the row shown marks the room read up to its time
            assertTrue(main.getSharedPreferences("178dispatch_last_read", Context.MODE_PRIVATE).getLong("post/F1", 0) > 0);

            ((EditText) page.findViewById(R.id.editText)).setText("收到");
            MainScreen.tap(page, "傳送");
            assertEquals("收到", ((ChatMessage) ((BaseListAdapter) list.getAdapter()).getItem(1)).getContent());
            assertTrue(MainLoop.until(() -> published(got, "text", "收到")));

            // 圖片's 相冊: the picture the gallery gives is uploaded, shown and published by its url
            fixture.backend().answer("/uploadFile", "{\"image\":{\"url\":\"http://127.0.0.1/a.jpg\",\"image_data\":{\"target\":\"t\",\"image_key\":\"k\"}}}");
            MainScreen.tap(page, "圖片");
            MainScreen.tap(ShadowDialog.getLatestDialog(), "相冊");
            java.io.File picked = new java.io.File(main.getCacheDir(), "picked.png");
            java.nio.file.Files.write(picked.toPath(), new byte[] {1, 2, 3});
            org.robolectric.Shadows.shadowOf(main).receiveResult(org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent,
                    android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
            String url = "http://127.0.0.1/a.jpg?target=t&image_key=k";
            assertTrue(MainLoop.until(() -> published(got, "file", url)));
            assertTrue(((BaseListAdapter) list.getAdapter()).getItems().stream().anyMatch(m -> url.equals(((ChatMessage) m).getContent())));
            friend.disconnect();
            // another room's message, long arrived, is not among this room's
            for (Object shown : ((BaseListAdapter) list.getAdapter()).getItems()) {
                assertNotEquals("別的聊天室", ((ChatMessage) shown).getContent());
            }
        } finally {
            MqttManager.destroyInstance();
            ReflectionHelpers.setStaticField(MqttManager.class, "connected", false);
            broker.destroy();
        }
    }

    /** A payload the app published: its chat part, under its sender's id and the time in seconds. */
    private static boolean published(List<String> payloads, String kind, String value) {
        try {
            for (String payload : payloads) {
                JSONObject json = new JSONObject(payload);
                if (value.equals(json.getJSONObject("chat").optString(kind)) && "mid.M0001".equals(json.optString("clientId"))
                        && Math.abs(json.optLong("timestamp") - System.currentTimeMillis() / 1000) < 60) return true;
            }
            return false;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTabShowsItsCannedMessagesAndATapPutsOneInTheInput() throws Exception {
        fixture.backend().answer("/openfire/queryroommsg", "{\"status\":1,\"msgList\":[{\"phoneLocal\":\"1\",\"addressLocal\":\"今日出車\"},"
                + "{\"phoneLocal\":\"2\",\"addressLocal\":\"站務公告\"}]}");
        opened("key-M0001");
        MainScreen.tap(page, "罐頭訊息");
        RecyclerView canned = page.findViewById(R.id.categories);
        assertTrue(MainLoop.until(() -> canned.getChildCount() == 2));
        ((TabLayout) page.findViewById(R.id.tl)).getTabAt(2).select();
        assertTrue(MainLoop.until(() -> canned.getAdapter().getItemCount() == 1));
        MainLoop.until(() -> canned.getChildCount() == 1);
        assertEquals("站務公告", ((TextView) canned.getChildAt(0)).getText().toString());
        canned.getChildAt(0).performClick();
        assertEquals("站務公告", ((EditText) page.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void theAdminMenuOpensTheRoomsPagesAndSwitchesItsPush() throws Exception {
        fixture.backend().answer("/openfire/queryroomadmin", "{\"status\":1,\"isAdmin\":true}");
        String people = "{\"status\":1,\"userList\":[{\"name\":\"王小明\",\"other_client_id\":\"mid.M0005\"}]}";
        fixture.backend().answer("/openfire/querymanagedmembers", people);
        fixture.backend().answer("/openfire/queryblacklist", "{\"status\":1,\"userList\":[{\"name\":\"林志明\",\"other_client_id\":\"mid.M0005\"}]}");
        fixture.backend().answer("/openfire/queryroommembers", people);
        fixture.backend().answer("/openfire/queryroommsg", "{\"status\":1,\"msgList\":[{\"phoneLocal\":\"1\",\"addressLocal\":\"今日出車\"}]}");
        AtomicReference<String> member = fixture.backend().answer("/openfire/addroommember", "{\"status\":1}");
        AtomicReference<String> blocked = fixture.backend().answer("/openfire/addblacklist", "{\"status\":1}");
        AtomicReference<String> added = fixture.backend().answer("/openfire/addroommsg", "{\"status\":1,\"msg\":\"新增成功\"}");
        opened("key-M0001");
        assertTrue(MainLoop.until(() -> ReflectionHelpers.getField(room, "isAdmin")));

        MainScreen.tap(page, "管理");
        assertEquals("李大華", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView_title)).getText().toString());
        MainScreen.tap(ShadowDialog.getLatestDialog(), "關閉推播");
        assertEquals(false, main.getSharedPreferences("178dispatch_push", Context.MODE_PRIVATE).getBoolean("post/F1", true));

        peoplePage("會員管理", ChatRoomFragment.class, R.id.pageTitle, R.id.teachThereName, "王小明", "新增會員", member,
                fixture.backend().answer("/openfire/deleteroommember", "{\"status\":1}"));
        peoplePage("黑名單管理", BlacklistFragment.class, R.id.subtitle, R.id.user_nickname, "林志明", "新增黑名單成員", blocked,
                fixture.backend().answer("/openfire/deleteblacklist", "{\"status\":1}"));

        View canned = adminPage("編輯罐頭訊息", RoomMessageFragment.class);
        assertEquals("李大華", ((TextView) canned.findViewById(R.id.titleText)).getText().toString());
        assertTrue(MainLoop.until(() -> ((RecyclerView) canned.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1));
        MainScreen.tap(canned, "新增罐頭訊息");
        View form = MainScreen.shown(main, MessageSendFragment.class).requireView();
        ((EditText) form.findViewById(R.id.edit_title)).setText("午安");
        MainScreen.tap(form, "更新");
        // sent for the room it was opened on
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null));
        assertTrue(added.get(), added.get().contains("topic=post%2FF1"));
        MainScreen.tap(ShadowDialog.getLatestDialog(), "完成");

        // 成員 (the members, for an admin with 投稿) hands the room on to the compose page
        MainScreen.tap(room.requireView(), "成員");
        View roster = MainScreen.shown(main, RoomMembersFragment.class).requireView();
        assertTrue(MainLoop.until(() -> roster.findViewById(R.id.txt_nickname) != null));
        assertEquals("王小明", ((TextView) roster.findViewById(R.id.txt_nickname)).getText().toString());
        MainScreen.tap(roster, "投稿");
        assertEquals("李大華", ((Room) MainScreen.shown(main, PostComposeFragment.class).requireArguments().getSerializable("room")).getName());
    }

    @Test
    public void aBlacklistAddAnsweredAfterThePageLeftIsStillReported() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        AtomicBoolean asked = fixture.backend().answerOnceOpen("/openfire/addblacklist", "{\"status\":1}", held);
        GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo("{\"apiKey\":\"key-M0001\"}"));
        BlacklistFragment blacklist = BlacklistFragment.newInstance(new Gson().fromJson("{\"name\":\"李大華\",\"topic\":\"post/F1\"}", Room.class));
        main = fixture.main(blacklist);
        MainScreen.tap(blacklist.requireView(), "新增黑名單成員");
        ((EditText) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.inputContainer)).getChildAt(0)).setText("M0003");
        MainScreen.tap(ShadowDialog.getLatestDialog(), "新增");
        assertTrue(MainLoop.until(asked::get));

        // the page is left while the answer is awaited
        main.goBack();
        held.countDown();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null));
        assertEquals("新增成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }
}
