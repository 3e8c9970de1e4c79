package com.zalsalix.onedrv.onedrive.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.binding.PhotoLoadingBinding;

/** The licence image preview: a typed preview offers re-taking that licence, an example preview does not; the thumbnail closes it. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewDialogFragmentTest {

    private PhotoLoadingBinding show(ImagePreviewDialogFragment dialog) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        dialog.show(activity.getSupportFragmentManager(), "preview");
        shadowOf(Looper.getMainLooper()).idle();
        return PhotoLoadingBinding.bind(dialog.requireView());
    }

    @Test
    public void typedPreviewReportsItsLicenceType() {
        List<String> picked = new ArrayList<>();
        ImagePreviewDialogFragment dialog = ImagePreviewDialogFragment.Companion.newInstanceWithType("file:///nonexistent/drv.jpg", "drvLicense");
        dialog.setListener(picked::add);
        PhotoLoadingBinding binding = show(dialog);

        assertEquals(View.VISIBLE, binding.actionButton.getVisibility());
        binding.actionButton.performClick();
        assertEquals(List.of("drvLicense"), picked);
    }

    @Test
    public void examplePreviewHasNoActionAndClosesOnThumbnail() {
        ImagePreviewDialogFragment dialog = ImagePreviewDialogFragment.Companion.newInstance("file:///nonexistent/sample.jpg");
        PhotoLoadingBinding binding = show(dialog);

        assertEquals(View.GONE, binding.actionButton.getVisibility());
        binding.thumbnailImage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }
}
