package com.zalsalix.onedrv.onedrive.chatting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** The chat photo viewer: opened with an image URL, it shows while resumed and closes with RESULT_OK on back. */
@RunWith(RobolectricTestRunner.class)
public class ChatPhotoActivityTest {

    @Test
    public void showsPhotoAndClosesWithOkOnBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatPhotoActivity.class)
                .putExtra("imageUrl", "file:///nonexistent/photo.jpg");
        ActivityController<ChatPhotoActivity> controller =
                Robolectric.buildActivity(ChatPhotoActivity.class, intent).setup();
        ChatPhotoActivity activity = controller.get();

        assertNotNull(activity.findViewById(R.id.photoView));
        assertTrue(ChatPhotoActivity.visible);

        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());

        controller.pause();
        assertFalse(ChatPhotoActivity.visible);
    }
}
