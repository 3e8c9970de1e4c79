package app.polling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The waiting dialog of a polled payment (the loading dialog of DialogFactory). */
@RunWith(RobolectricTestRunner.class)
public class PollingHelperTest {
    @Test
    public void startShowsTheIndicatorAndItsTextUntilStop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PollingHelper polling = new PollingHelper(activity);
        polling.start();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.progress).getVisibility());
        assertEquals("請稍後...", ((TextView) dialog.findViewById(R.id.detail_text)).getText().toString());
        polling.stop();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
