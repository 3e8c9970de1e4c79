package com.zalsalix.onedrv.onedrive.chatpost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessageItem;
import app.post.PostCanManager;
import app.post.PostStorage;

import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatPhotoActivity;

import java.util.ArrayList;

import model.ChatMessageData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The post chat with one member: the title, a sent text kept under his uid, the panels (attachments, ready-made messages). */
@RunWith(RobolectricTestRunner.class)
public class PostChatActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity host;

    private PostChatActivity open() {
        PostStorage.updateName("U1", "阿明");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        PostChatActivity.start(host, "U1", host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PostChatActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PostChatActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheMembersNameAndKeepsASentText() {
        PostChatActivity chat = open();
        assertEquals("阿明", ((TextView) chat.findViewById(R.id.chat_title_txt)).getText().toString());

        ViewGroup input = chat.findViewById(R.id.input);
        ((EditText) input.getChildAt(2)).setText("你好");
        input.getChildAt(3).performClick();

        ArrayList<?> stored = PostStorage.getChatListWithUid("U1");
        assertEquals(1, stored.size());
        ChatMessageData sent = (ChatMessageData) stored.get(0);
        assertEquals("你好", sent.getText());
        assertEquals("", ((EditText) input.getChildAt(2)).getText().toString());
        assertEquals("你好", listed(chat).getItem(0).getContent());
        // Opened again, the stored text is the driver's own (sender "0", on the right).
        assertEquals("0", listed(open()).getItem(0).getSender().getId());
    }

    @SuppressWarnings("unchecked")
    private static MessagesListAdapter<MessageItem> listed(PostChatActivity chat) {
        return (MessagesListAdapter<MessageItem>) ((RecyclerView) chat.findViewById(R.id.messagesList)).getAdapter();
    }

    @Test
    public void theStoredTextAndPhotoShowWhenThePostOpensAgain() {
        ChatMessageData text = new ChatMessageData();
        text.setText("明天見");
        text.setTime("1700000000");
        text.setUsername("阿明");
        PostStorage.addChat("U1", text);
        ChatMessageData photo = new ChatMessageData();
        photo.setFilePath("http://127.0.0.1/p.jpg");
        photo.setTime("1700000060");
        PostStorage.addChat("U1", photo);

        MessagesListAdapter<MessageItem> list = listed(open());
        assertEquals(2, list.getItemCount());
        assertNull(list.getItem(0).getContent());
        assertEquals("http://127.0.0.1/p.jpg", list.getItem(0).getSenderName());
        assertEquals("明天見", list.getItem(1).getContent());
        assertEquals("阿明", list.getItem(1).getSender().getName());
    }

    @After
    public void forgetTheLookups() {
        ReflectionHelpers.setStaticField(PostCanManager.class, "instance", null);
    }

    private static TextView shown(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theReadyMadePanelListsTheLookedUpMessagesByTabAndSendsOne() {
        backend.reply("{\"tabs\":[{\"name\":\"問候\",\"msgs\":[\"早安\",\"您好\"]},{\"name\":\"路況\",\"msgs\":[\"塞車中\"]}]}");
        PostChatActivity chat = open();
        assertTrue(MainLoop.until(() -> PostCanManager.getInstance().getItem("U1") != null));
        assertEquals("/openfire/findsettingall", backend.path());

        ((ViewGroup) chat.findViewById(R.id.input)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = chat.findViewById(R.id.layout_post_can);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(shown(panel, "早安"));
        assertNotNull(shown(panel, "您好"));
        assertNull(shown(panel, "塞車中"));

        shown(panel, "路況").performClick();
        assertNull(shown(panel, "早安"));
        shown(panel, "塞車中").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("塞車中", ((ChatMessageData) PostStorage.getChatListWithUid("U1").get(0)).getText());
    }

    @Test
    public void aPhotoTakenIsUploadedSentAndATapOpensIt() throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backend.reply("{\"image\":{\"url\":\"https://img.example/a.jpg\",\"image_data\":{\"target\":\"t\",\"image_key\":\"k\"}}}");
        PostChatActivity chat = open();
        ((ViewGroup) chat.findViewById(R.id.input)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        chat.findViewById(R.id.first_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        java.nio.file.Files.write(new java.io.File(context.getFilesDir(), "temp.jpg").toPath(), new byte[] {1, 2, 3});
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        assertTrue(MainLoop.until(() -> listed(chat).getItemCount() == 1));
        assertEquals("/uploadFile", backend.path());
        String url = "https://img.example/a.jpg?target=t&image_key=k";
        assertEquals(url, ((ChatMessageData) PostStorage.getChatListWithUid("U1").get(0)).getFilePath());
        ((RecyclerView) chat.findViewById(R.id.messagesList)).getLayoutManager().findViewByPosition(0).performClick();
        Intent photo = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatPhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(url, photo.getStringExtra("imageUrl"));
    }

    @Test
    public void attachmentsNeedCameraAndStorageThenTheGalleryOpens() {
        PostChatActivity chat = open();
        ViewGroup input = chat.findViewById(R.id.input);
        input.getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertEquals(2105, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));

        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        input.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View panel = chat.findViewById(R.id.layout_chat_select);
        assertEquals(View.VISIBLE, panel.getVisibility());

        chat.findViewById(R.id.second_button).performClick();
        ShadowActivity.IntentForResult picked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(2106, picked.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picked.intent.getAction());
        assertEquals(View.GONE, panel.getVisibility());
    }
}
