package alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The MVPN phone dialog and the phone query result it leads to. */
@RunWith(RobolectricTestRunner.class)
public class PhoneDialogsTest {
    private Activity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void mvpnDialogOpensThePhoneQueryAndIgnoresBack() {
        Dialog dialog = PhoneVerifyDialogs.createMvpnPhoneDialog(activity);
        dialog.show();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.mpvn_dialog_btn_mid).performClick();
        Dialog query = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, query);
        assertTrue(query.isShowing());
        assertTrue(query.findViewById(R.id.phone_query_dialog_edt) != null);

        query.findViewById(R.id.dialog_btn_left).performClick();
        assertTrue(!query.isShowing());
    }

    @Test
    public void okResultShowsBothLastFourDigits() {
        PhoneQueryDialogs.showResult(activity, "{\"status\":\"OK\",\"main_phone_last4\":\"1234\",\"onedrv_phone_last4\":\"5678\"}");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("主要電話末四碼:1234\n備用電話末四碼:5678", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void otherStatusShowsTheServerMessageAndBadJsonShowsNothing() {
        PhoneQueryDialogs.showResult(activity, "{\"status\":\"ERR\",\"msg\":\"查無資料\"}");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("查無資料", shadowOf(shown).getMessage().toString());

        PhoneQueryDialogs.showResult(activity, "");
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }
}
