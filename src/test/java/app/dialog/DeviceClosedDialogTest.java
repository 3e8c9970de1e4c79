package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainScreen;

/** The shutdown confirmation cannot be cancelled; its other button brings the forced-shutdown notice back with the message. */
@RunWith(RobolectricTestRunner.class)
public class DeviceClosedDialogTest {
    @Test
    public void itsOtherButtonBringsBackTheNoticeWithTheMessage() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Dialog closed = new DeviceClosedDialog().createDialog(activity, "bye");
        closed.show();
        assertFalse(shadowOf(closed).isCancelable());
        assertEquals(View.GONE, closed.findViewById(R.id.okButtonWarning).getVisibility());

        MainScreen.tap(closed.getWindow().getDecorView(), "返回");
        assertFalse(closed.isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertFalse(shadowOf(notice).isCancelable());
        assertEquals("bye", ((TextView) notice.findViewById(R.id.tvAlertMessage)).getText().toString());
    }
}
