package com.zalsalix.onedrv.onedrive.ui.register;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.zalsalix.onedrv.onedrive.R;

import app.binding.ButtonPanelBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The licence photo source dialog: titled by document type; camera asks for permission first, gallery picks images; back is held. */
@RunWith(RobolectricTestRunner.class)
public class ImageSourceDialogFragmentTest {

    /** Records what a choice launches, as the host's registered launcher would receive it. */
    private static class Recorder<I> extends ActivityResultLauncher<I> {
        final List<I> launched = new ArrayList<>();

        @Override
        public void launch(I input, ActivityOptionsCompat options) {
            launched.add(input);
        }

        @Override
        public void unregister() {
        }

        @Override
        public ActivityResultContract<I, ?> getContract() {
            return null;
        }
    }

    private final Recorder<String> permission = new Recorder<>();
    private final Recorder<Uri> camera = new Recorder<>();
    private final Recorder<String[]> gallery = new Recorder<>();

    private ImageSourceDialogFragment show(String type) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        ImageSourceDialogFragment dialog = ImageSourceDialogFragment.Companion.newInstance(type);
        dialog.setCameraPermissionLauncher(permission);
        dialog.setCameraLauncher(camera);
        dialog.setGalleryLauncher(gallery);
        dialog.show(activity.getSupportFragmentManager(), "source");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private TextView option(ImageSourceDialogFragment dialog, int index) {
        LinearLayout options = ButtonPanelBinding.bind(dialog.requireView()).contentLayout;
        return (TextView) options.getChildAt(index * 2);
    }

    @Test
    public void cameraWithoutPermissionAsksForItAndCloses() {
        ImageSourceDialogFragment dialog = show("carLicense");
        ButtonPanelBinding binding = ButtonPanelBinding.bind(dialog.requireView());
        assertEquals("汽車行照", binding.subtitleText.getText().toString());
        LinearLayout options = binding.contentLayout;
        assertEquals(5, options.getChildCount());
        assertEquals("拍照", option(dialog, 0).getText().toString());

        option(dialog, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Manifest.permission.CAMERA), permission.launched);
        assertTrue(camera.launched.isEmpty());
        assertNull(dialog.getDialog());
    }

    @Test
    public void galleryPicksImagesAndBackKeyIsHeld() {
        ImageSourceDialogFragment dialog = show("drvLicense");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(dialog.getDialog().dispatchKeyEvent(back));
        assertTrue(dialog.getDialog().isShowing());

        option(dialog, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, gallery.launched.size());
        assertArrayEquals(new String[]{"image/*"}, gallery.launched.get(0));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cameraWithPermissionShootsIntoTheProvidedTempFile() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ImageSourceDialogFragment dialog = show("profLicense");
        option(dialog, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(permission.launched.isEmpty());
        assertEquals(1, camera.launched.size());
        Uri target = camera.launched.get(0);
        assertEquals("content", target.getScheme());
        assertEquals("com.zalsalix.onedrv.onedrive.provider", target.getAuthority());
        assertTrue(target.getPath().endsWith("temp.jpg"));
    }
}
