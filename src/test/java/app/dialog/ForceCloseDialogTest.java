package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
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

/** The forced shutdown notice and the shutdown confirmation it leads to. */
@RunWith(RobolectricTestRunner.class)
public class ForceCloseDialogTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aNoticeThatOnlyItsButtonClosesOpensTheConfirmation() {
        Dialog force = new ForceCloseDialog().createForceDialog(activity, "");
        force.show();
        assertEquals("強制關機", text(force, R.id.tvAlertTitle));
        assertTrue(text(force, R.id.tvAlertMessage).startsWith("斷訊了"));
        assertEquals(View.GONE, force.findViewById(R.id.btnCancel).getVisibility());
        assertEquals(View.INVISIBLE, force.findViewById(R.id.btnDismiss).getVisibility());
        assertFalse(shadowOf(force).isCancelable());

        Button ok = force.findViewById(R.id.btnOk);
        assertEquals("了解", ok.getText().toString());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(force.isShowing());
        Dialog closed = ShadowDialog.getLatestDialog();
        assertEquals("關機確認", text(closed, R.id.warning_title));
        assertTrue(closed.isShowing());
    }

    @Test
    public void theConfirmationsOkSilencesAndFinishesAndItsOtherButtonGoesBack() {
        GlobalState.isSilent = false;
        Dialog closed = new DeviceClosedDialog().createDialog(activity, "bye");
        closed.show();
        assertTrue(text(closed, R.id.warning_message).contains(activity.getString(R.string.app_name_customer)));
        assertEquals(View.GONE, closed.findViewById(R.id.okButtonWarning).getVisibility());

        closed.findViewById(R.id.closeAppButtonWarning).performClick();
        Dialog force = ShadowDialog.getLatestDialog();
        assertEquals("bye", text(force, R.id.tvAlertMessage));
        assertFalse(closed.isShowing());

        closed.show();
        Button ok = closed.findViewById(R.id.closeTaxiButtonWarning);
        assertEquals("我知道了", ok.getText().toString());
        ok.performClick();
        assertTrue(GlobalState.isSilent);
        assertTrue(activity.isFinishing());
    }
}
