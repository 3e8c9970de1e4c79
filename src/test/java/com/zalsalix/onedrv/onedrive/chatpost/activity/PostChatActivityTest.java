package com.zalsalix.onedrv.onedrive.chatpost.activity;

import static org.junit.Assert.assertEquals;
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

import app.post.PostStorage;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import model.ChatMessageData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import testsupport.LocalBackend;

/** The post chat with one member: the title, a sent text kept under his uid, the panels and the exit. */
@RunWith(RobolectricTestRunner.class)
public class PostChatActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity host;

    private PostChatActivity open() {
        PostStorage.updateName("U1", "阿明");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        PostChatActivity.start2(host, "U1", host);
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
