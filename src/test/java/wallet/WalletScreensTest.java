package wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.binding.CornerButtonsBinding;
import app.binding.ImageHeaderBinding;
import app.binding.RechargeBinding;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScreenFixture;

/**
 * The wallet's recharge screens on the main screen: an amount enables the pay buttons, the QR
 * screen shows it, and the transfer screen fills the account template with the wallet's mvpn.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private Fragment top() {
        shadowOf(Looper.getMainLooper()).idle();
        return fixture.main().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private RechargeBinding recharge(String mvpn) throws Exception {
        RechargeFragment screen = new RechargeFragment();
        Bundle args = new Bundle();
        args.putString("mvpn", mvpn);
        screen.setArguments(args);
        fixture.main(screen);
        return RechargeBinding.bind(screen.requireView());
    }

    @Test
    public void anAmountEnablesPayingAndTheQrScreenShowsIt() throws Exception {
        RechargeBinding views = recharge("123456");
        GlobalState.driverMvpn = "123456";
        assertFalse(views.cardButton.isEnabled());

        views.amountInput.setText("0500");

        assertEquals("500", views.amountInput.getText().toString());
        assertTrue(views.cardButton.isEnabled() && views.feeButton.isEnabled());
        views.cardButton.performClick();
        Fragment qr = top();
        assertTrue(qr instanceof QrCodeFragment);
        ImageHeaderBinding shown = ImageHeaderBinding.bind(qr.requireView());
        assertEquals("儲值金額: 500", shown.titleView.getText().toString());
        assertEquals("充值帳號: 123456", shown.detailView.getText().toString());
        android.util.DisplayMetrics screen = qr.getResources().getDisplayMetrics();
        int portraitSize = ((android.graphics.drawable.BitmapDrawable) shown.iconView.getDrawable()).getBitmap().getWidth();
        assertEquals((int) (screen.heightPixels * 0.4), portraitSize);

        PrefsHelper.writeInt(fixture.manager(), PrefsHelper.dphVarsPrefs, "orientateScreen", 1);
        views.cardButton.performClick();
        ImageHeaderBinding landscape = ImageHeaderBinding.bind(top().requireView());
        assertEquals((int) (screen.widthPixels * 0.4), ((android.graphics.drawable.BitmapDrawable) landscape.iconView.getDrawable()).getBitmap().getWidth());

        views.amountInput.setText("00");
        assertFalse(views.cardButton.isEnabled());
    }

    /** An amount too long for an int is cut to the field's nine digits, and 親友幫忙充值 shows it. */
    @Test
    public void aLongAmountIsCutSoItsQrShowsIt() throws Exception {
        RechargeBinding views = recharge("123456");
        views.amountInput.setText("123456789012");
        views.cardButton.performClick();
        assertEquals("儲值金額: 123456789", ImageHeaderBinding.bind(top().requireView()).titleView.getText().toString());
    }

    @Test
    public void transferShowsTheAccountBuiltFromTheWalletsMvpn() throws Exception {
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.dphVarsPrefs, "walletTransferAccount6", "8888%%mvpn%%");
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.dphVarsPrefs, "walletTransferAccount", "9999%%mvpn%%");
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.dphVarsPrefs, "walletTransferMsg", "請匯款至 %%account%%");
        RechargeBinding views = recharge("123456");

        views.transferButton.performClick();

        Fragment transfer = top();
        assertTrue(transfer instanceof TransferAccountFragment);
        CornerButtonsBinding shown = CornerButtonsBinding.bind(transfer.requireView());
        assertEquals("充值帳號: 123456", shown.subtitleView.getText().toString());
        assertEquals("請匯款至 8888123456", shown.titleView.getText().toString());

        recharge("1234567").transferButton.performClick();
        assertEquals("請匯款至 99991234567", CornerButtonsBinding.bind(top().requireView()).titleView.getText().toString());
    }
}
