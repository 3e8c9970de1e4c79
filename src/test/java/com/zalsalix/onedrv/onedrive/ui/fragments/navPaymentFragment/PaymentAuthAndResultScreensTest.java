package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.binding.ActionPanelBinding;
import app.binding.PanelWithButtonsBinding;
import app.binding.ScrollDialogBinding;
import app.net2.PrefsHelper;
import app.pay.model.GeneratorItem;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.ScreenFixture;
import testsupport.ScreenHost;

/**
 * The payment screens that follow a pending payment: the authorization help page, the QR timeout
 * page and the partial deduction's result, each opened with the arguments its caller passes.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAuthAndResultScreensTest {
    private static final int FAIL = R.id.action_dphPaymentNfcWaitAuth_to_dphPayNfcFail;
    private static final int SUCCESS = R.id.action_dphPaymentNfcWaitAuth_to_dphPayNfcSuccess;

    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private boolean popped;

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle authWait(long deadlineIn) {
        Bundle args = new Bundle();
        args.putInt("calcCash", 250);
        args.putLong("authTimeoutTimestamps", System.currentTimeMillis() + deadlineIn);
        return args;
    }

    private static Bundle payResult(String state, String msg) {
        Bundle b = new Bundle();
        b.putString("state", state);
        b.putString("msg", msg);
        return b;
    }

    @Test
    public void authHelpGoesToTheFailPageAtTheDeadlineAndItsHelpLeadsOut() {
        DphPaymentAuthHelpFragment help = new DphPaymentAuthHelpFragment();
        ScreenHost host = new ScreenHost(help, authWait(60_000), FAIL, SUCCESS, R.id.action_dphPayNfcFail_to_navFirst);
        assertEquals("交易幫助", text(ScrollDialogBinding.bind(help.requireView()).actions.titleText));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, host.at());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(FAIL, host.at());
        assertEquals(250, host.args().getInt("calcCash"));

        DphPaymentAuthHelpFragment again = new DphPaymentAuthHelpFragment();
        host = new ScreenHost(again, authWait(60_000), FAIL, SUCCESS, R.id.action_dphPayNfcFail_to_navFirst);
        click(ScrollDialogBinding.bind(again.requireView()).confirmButton);
        assertEquals(R.id.action_dphPayNfcFail_to_navFirst, host.at());
    }

    /** A pay result while the wait dialog is open goes straight to the result, and the deadline no longer moves it. */
    @Test
    public void authHelpGoesOnlyToTheResultWhenPaidWithTheWaitDialogOpen() {
        DphPaymentAuthHelpFragment help = new DphPaymentAuthHelpFragment();
        ScreenHost host = new ScreenHost(help, authWait(60_000), FAIL, SUCCESS);
        click(ScrollDialogBinding.bind(help.requireView()).cancelButton);
        Fragment wait = host.activity.getSupportFragmentManager().findFragmentByTag("DphPaymentWaitAuthDialog");
        assertNotNull(wait);

        host.activity.getSupportFragmentManager().setFragmentResult("BH0", payResult("1", "授權成功"));

        assertEquals(SUCCESS, host.at());
        assertEquals(1, host.nav.getPreviousBackStackEntry().getDestination().getId());
        assertTrue(host.args().getBoolean("payResult"));
        assertEquals("授權成功", host.args().getString("payResultMsg"));
        assertFalse(wait.isAdded());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(SUCCESS, host.at());
    }

    @Test
    public void qrTimeoutRetriesOrSwitchesToScanPayAndSaysWhenThereIsNoHelp() {
        Bundle args = new Bundle();
        args.putInt("amount", 500);
        args.putString("inputJson", "{\"qrCodeId\":\"Q1\"}");
        DphPaymentQrTimeoutFragment timeout = new DphPaymentQrTimeoutFragment();
        ScreenHost host = new ScreenHost(timeout, args, R.id.QrNotificationFragment, R.id.ScanPurpleFragment);
        ActionPanelBinding views = ActionPanelBinding.bind(timeout.requireView());
        assertEquals("交易逾時", text(views.labelThree));
        assertEquals(View.VISIBLE, views.rightButton.getVisibility());
        assertEquals("重試一次", text(views.rightButton));

        click(views.rightButton);
        assertEquals(R.id.QrNotificationFragment, host.at());
        assertEquals(500, host.args().getInt("amount"));
        click(views.leftButton);
        assertEquals(R.id.ScanPurpleFragment, host.at());

        fixture.backend().reply("busy");
        views.leftLabel.performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals("目前暫無資訊", text((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)));
    }

    private DphPaymentBalanceResultFragment balanceResult(boolean paid) {
        Bundle args = new Bundle();
        args.putInt("amount", 150);
        args.putInt("calcCash", 140);
        args.putString("inputJson", "{\"digits\":\"100\",\"payMode\":\"easy\"}");
        args.putBoolean("payResult", paid);
        DphPaymentBalanceResultFragment result = new DphPaymentBalanceResultFragment();
        ScreenHost host = new ScreenHost(result, args);
        host.activity.getSupportFragmentManager().setFragmentResultListener("popFragment", host.activity, (k, b) -> popped = true);
        return result;
    }

    @Test
    public void balanceResultShowsTheQrForTheShortageOrForTheWholeFareWithARetry() throws Exception {
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "balance", new JSONObject().put("easy",
                new JSONObject().put("notification", "").put("success", "已扣%balance_amount%元，尚差%shortage_amount%元")
                        .put("fail", "扣款失敗，請收%amount%元")).toString());
        GlobalState.connectionManager.getItemsById().put("commonqr", new GeneratorItem(new JSONObject().put("Id", "commonqr")
                .put("Name", "通用").put("ApiQrGen", fixture.backend().url("/gen")).put("DescShow", "請掃碼支付%%enter%%元")));
        AtomicReference<String> asked = fixture.backend().answer("/gen", "{\"status\":\"OK\",\"QR\":\"PAY-50\"}");

        PanelWithButtonsBinding paid = PanelWithButtonsBinding.bind(balanceResult(true).requireView());
        assertEquals("已扣100元，尚差50元", text(paid.subtitleText));
        assertEquals("請掃碼支付50元", text(paid.titleText));
        assertTrue(MainLoop.until(() -> paid.image.getDrawable() != null));
        assertTrue(asked.get().contains("\"amount\":\"50\""));
        assertEquals(View.GONE, paid.secondButton.getVisibility());
        click(paid.firstButton);
        assertTrue(popped);

        PanelWithButtonsBinding failed = PanelWithButtonsBinding.bind(balanceResult(false).requireView());
        assertEquals("扣款失敗，請收150元", text(failed.subtitleText));
        assertEquals("請掃碼支付150元", text(failed.titleText));
        assertTrue(MainLoop.until(() -> asked.get().contains("\"amount\":\"150\"")));
        assertEquals(View.VISIBLE, failed.secondButton.getVisibility());
        assertEquals("重試一次", text(failed.secondButton));
    }

    @Test
    public void balanceResultWithNoStoredTextsForThePayModeStillOffersTheRetry() throws Exception {
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "balance", new JSONObject().put("card",
                new JSONObject().put("notification", "").put("success", "已扣款").put("fail", "扣款失敗")).toString());

        PanelWithButtonsBinding failed = PanelWithButtonsBinding.bind(balanceResult(false).requireView());
        assertEquals("", text(failed.subtitleText));
        assertEquals("重試一次", text(failed.secondButton));
    }
}
