package com.zalsalix.onedrv.onedrive.chatting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.chat.MessageItem;
import app.state.GlobalState;

import chat.store.ChatDatabase;

import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/**
 * The chat room of one work id: its stored title and messages, a text sent while the room is open
 * (not after it ended), the attachment panel (ChatFragment), the way back, and the room list's answer when a room
 * opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * ChatActivity sets the default night mode, which recreates every AppCompat activity still
     * registered; those left by earlier tests are dropped from that registry first.
     */
    @Before
    public void forgetOtherTestsActivities() throws Exception {
        java.lang.reflect.Field live = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        live.setAccessible(true);
        ((java.util.Collection<?>) live.get(null)).clear();
    }

    private void saveRoom(int roomState) {
        ChatDatabase db = new ChatDatabase(context).open();
        db.saveRoom(new ChatFileItem("W1", "Book", false, roomState, "", "", false, "台北車站", "", "", "王先生",
                "", "", "", 0, 0, 0, true));
        db.saveMessage("W1", false, new ChatMessage(0, "到了嗎", "乘客", "c1", "m1", System.currentTimeMillis()));
        db.close();
    }

    private ChatActivity open(int roomState) {
        saveRoom(roomState);
        Intent intent = new Intent(context, ChatActivity.class).putExtra("wid", "W1");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static MessagesListAdapter<?> list(ChatActivity chat) {
        shadowOf(Looper.getMainLooper()).idle();
        return (MessagesListAdapter<?>) ((androidx.recyclerview.widget.RecyclerView) chat.findViewById(R.id.messagesList)).getAdapter();
    }

    private static void send(ChatActivity chat, String text) {
        ViewGroup input = chat.findViewById(R.id.message_input);
        ((EditText) input.getChildAt(2)).setText(text);
        input.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<?> stored() {
        ChatDatabase db = new ChatDatabase(RuntimeEnvironment.getApplication()).open();
        ArrayList<?> messages = db.getMessages("W1", false);
        db.close();
        return messages;
    }

    @Test
    public void showsTheRoomAndSendsATextWhileTheOrderIsOpen() {
        ChatActivity chat = open(1);
        assertEquals("王先生", ((TextView) chat.findViewById(R.id.caption)).getText().toString());
        assertEquals("台北車站", ((TextView) chat.findViewById(R.id.nameView)).getText().toString());
        assertEquals("到了嗎", ((MessageItem) list(chat).getItem(0)).getContent());
        assertEquals("聊天室帳號資訊有誤，無法連線。",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

        send(chat, "馬上到");

        assertEquals(2, list(chat).getItemCount());
        assertEquals("馬上到", ((MessageItem) list(chat).getItem(0)).getContent());
        assertEquals(2, stored().size());
    }

    @Test
    public void theChatListOpenedFromARoomAnswersItWithTheChosenRoom() {
        saveRoom(1);
        Intent fromRoom = new Intent(context, ChatListActivity.class).putExtra("fromChatRoom", true);
        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class, fromRoom).setup().get();
        androidx.recyclerview.widget.RecyclerView rooms = list.findViewById(R.id.gridRecyclerView);
        rooms.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rooms.layout(0, 0, 480, 800);

        rooms.getChildAt(0).performClick();

        assertEquals(android.app.Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("W1", shadowOf(list).getResultIntent().getStringExtra("wid"));
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(list.isFinishing());
    }

    @Test
    public void aNewMessageScrollsIntoView() {
        ChatDatabase db = new ChatDatabase(context).open();
        for (int i = 0; i < 30; i++) {
            db.saveMessage("W1", false, new ChatMessage(0, "舊訊息" + i, "乘客", "c1", "old" + i, System.currentTimeMillis()));
        }
        db.close();
        ChatActivity chat = open(1);
        androidx.recyclerview.widget.RecyclerView view = chat.findViewById(R.id.messagesList);
        view.scrollToPosition(list(chat).getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayoutManager layout = (LinearLayoutManager) view.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);

        send(chat, "馬上到");

        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void theRoomFollowsTheNightModeSetting() {
        int before = androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode();
        GlobalState.darkMode = true;
        try {
            open(1);
            assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
        } finally {
            GlobalState.darkMode = false;
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(before);
        }
    }

    @Test
    public void afterAPowerCutTheRoomSaysTheCarIsForcedOff() {
        GlobalState.powerCut = true;
        try {
            open(1);
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
            assertEquals("強制關機", message.getText().toString());
        } finally {
            GlobalState.powerCut = false;
        }
    }

    @Test
    public void anEndedRoomSendsNothing() {
        ChatActivity chat = open(5);

        send(chat, "還在嗎");

        assertEquals(1, stored().size());
    }

    @Test
    public void aPickedPhotoIsUploadedAndSentAsAFileMessage() throws Exception {
        ChatActivity chat = open(1);
        java.io.File photo = new java.io.File(context.getCacheDir(), "picked.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[] {1, 2, 3});
        backend.reply("{\"image\":{\"url\":\"https://img.example/a.jpg\",\"image_data\":{\"target\":\"t\",\"image_key\":\"k\"}}}");
        ViewGroup input = chat.findViewById(R.id.message_input);
        input.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        chat.findViewById(R.id.second_button).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));

        assertTrue(MainLoop.until(() -> stored().size() >= 2));
        ChatMessage sent = (ChatMessage) stored().get(1);
        assertTrue(sent.isFile());
        assertEquals("https://img.example/a.jpg?target=t&image_key=k", sent.getFilePath());
        assertEquals("/uploadFile", backend.path());
        assertTrue(backend.body(java.nio.charset.StandardCharsets.ISO_8859_1).contains("\u0001\u0002\u0003"));
    }

    @Test
    public void aPhotoTakenShowsInTheRoomAndATapOpensItFullScreen() throws Exception {
        ChatActivity chat = open(1);
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        backend.reply("{\"image\":{\"url\":\"https://img.example/a.jpg\",\"image_data\":{\"target\":\"t\",\"image_key\":\"k\"}}}");
        ((ViewGroup) chat.findViewById(R.id.message_input)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        chat.findViewById(R.id.first_button).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        java.nio.file.Files.write(new java.io.File(context.getFilesDir(), "temp.jpg").toPath(), new byte[] {1, 2, 3});
        shadowOf(chat).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());

        assertTrue(MainLoop.until(() -> list(chat).getItemCount() == 2));
        ViewGroup row = (ViewGroup) ((androidx.recyclerview.widget.RecyclerView) chat.findViewById(R.id.messagesList))
                .getLayoutManager().findViewByPosition(0);
        assertEquals(View.VISIBLE, row.getChildAt(2).getVisibility());
        row.performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.viewPager).isShown());
    }

    @Test
    public void theAttachmentPanelAsksForTheCameraAndTheBackButtonGoesToMain() {
        ChatActivity chat = open(1);
        ViewGroup input = chat.findViewById(R.id.message_input);
        input.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = chat.findViewById(R.id.fragment_chat);
        assertEquals(View.VISIBLE, panel.getVisibility());

        chat.findViewById(R.id.first_button).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, panel.getVisibility());

        input.getChildAt(0).performClick();
        chat.findViewById(R.id.third_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        chat.findViewById(R.id.statusView).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }
}
