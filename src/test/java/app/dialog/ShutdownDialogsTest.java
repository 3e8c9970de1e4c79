package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The forced shutdown: the notice (default text when the server sends none) leads to the
 * shutdown confirmation, whose one button marks the app silent and closes the screen; each shows
 * on a background of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutdownDialogsTest {

    @Test
    public void noticeLeadsToConfirmationThatClosesTheScreen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Dialog notice = new ForceCloseDialog().createForceDialog(activity, "");
        notice.show();
        assertEquals("強制關機", ((TextView) notice.findViewById(R.id.tvAlertTitle)).getText().toString());
        // Their windows are transparent: each dialog shows on its layout's own background.
        assertNotNull(((View) notice.findViewById(R.id.tvAlertTitle).getParent()).getBackground());
        assertTrue(((TextView) notice.findViewById(R.id.tvAlertMessage)).getText().toString().startsWith("斷訊了"));
        Button ok = notice.findViewById(R.id.btnOk);
        assertEquals(View.VISIBLE, ok.getVisibility());

        ok.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse(notice.isShowing());
        assertTrue(((TextView) confirm.findViewById(R.id.warning_message)).getText().toString().endsWith("\"司機\""));
        assertNotNull(((View) confirm.findViewById(R.id.warning_title).getParent()).getBackground());

        GlobalState.isSilent = false;
        confirm.findViewById(R.id.closeTaxiButtonWarning).performClick();
        assertTrue(GlobalState.isSilent);
        assertTrue(activity.isFinishing());
    }
}
