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
import androidx.recyclerview.widget.RecyclerView;

import app.binding.ActionPanelBinding;
import app.binding.CornerActionBinding;
import app.binding.RecyclerPanelBinding2;
import app.binding.ScrollListPanelBinding;
import app.binding.ScrollTextBinding;
import app.net2.PrefsHelper;
import app.pay.model.GeneratorItem;
import app.pay.model.ItemCache;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScreenFixture;
import testsupport.ScreenHost;

/**
 * The payment flow's screens, each shown as the flow shows it: what they display from their
 * arguments and the cached payment items, the command they send, and where they lead.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {
    @Rule
    public final ScreenFixture fixture = ScreenFixture.recording();

    private boolean popped;

    private ScreenHost show(Fragment fragment, Bundle args, int... destinations) {
        ScreenHost host = new ScreenHost(fragment, args, destinations);
        host.activity.getSupportFragmentManager().setFragmentResultListener("popFragment", host.activity, (k, b) -> popped = true);
        return host;
    }

    private static Bundle fare(int amount, int calcCash, int originMeterCash) {
        Bundle args = new Bundle();
        args.putInt("amount", amount);
        args.putInt("calcCash", calcCash);
        args.putInt("originMeterCash", originMeterCash);
        return args;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActionPanelBinding panel(Fragment f) {
        return ActionPanelBinding.bind(f.requireView());
    }

    private String lastSent() {
        return fixture.sent().get(fixture.sent().size() - 1).data;
    }

    @Test
    public void fareCheckSendsThe178PayCommandAndClosesOrGoesOnToDone() {
        DphPayment178CheckFragment check = new DphPayment178CheckFragment();
        ScreenHost host = show(check, fare(250, 230, 260), R.id.action_dphPayment178Check_to_dphPayment178Done);
        CornerActionBinding views = CornerActionBinding.bind(check.requireView());
        assertEquals("$250", text(views.textOne));

        click(views.actionButton);

        assertTrue(lastSent().startsWith("H1/178pay/250/"));
        assertTrue(lastSent().endsWith("/230/260"));
        assertTrue(popped);

        click(views.header.headerButton);
        assertEquals(R.id.action_dphPayment178Check_to_dphPayment178Done, host.at());
        assertEquals(250, host.args().getInt("amount"));
    }

    @Test
    public void resultShowsSuccessOrFailureAndTheNextStepFollowsTheFare() {
        Bundle args = fare(250, 230, 260);
        args.putBoolean("payResult", false);
        args.putString("payResultMsg", "卡片餘額不足");
        DphPaymentResultFragment failed = new DphPaymentResultFragment();
        ScreenHost host = show(failed, args, R.id.PaymentProcessingFragment);
        assertEquals("交易失敗", text(panel(failed).labelThree));
        assertTrue(text(panel(failed).labelTwo).startsWith("卡片餘額不足\n\n改用現金"));
        assertEquals(View.VISIBLE, panel(failed).rightButton.getVisibility());
        click(panel(failed).leftButton);
        assertEquals(R.id.PaymentProcessingFragment, host.at());

        args = fare(250, 230, 260);
        args.putBoolean("payResult", true);
        args.putBoolean("isOffset", true);
        DphPaymentResultFragment offset = new DphPaymentResultFragment();
        host = show(offset, args, R.id.OffsetSuccessFragment);
        assertEquals("完成", text(panel(offset).leftButton));
        assertEquals(View.GONE, panel(offset).rightButton.getVisibility());
        click(panel(offset).leftButton);
        assertEquals(R.id.OffsetSuccessFragment, host.at());
        assertFalse(host.args().containsKey("isOffset"));

        args = new Bundle();
        args.putBoolean("payResult", true);
        DphPaymentResultFragment noMeter = new DphPaymentResultFragment();
        host = show(noMeter, args, R.id.PaymentAmountIncomeFragment);
        click(panel(noMeter).leftButton);
        assertEquals(R.id.PaymentAmountIncomeFragment, host.at());

        args = fare(250, 230, 260);
        args.putBoolean("payResult", true);
        DphPaymentResultFragment plain = new DphPaymentResultFragment();
        host = show(plain, args);
        click(panel(plain).leftButton);
        assertTrue(popped);
    }

    @Test
    public void aBh5ResultTakesAnyPaymentScreenToTheResultWithItsMessage() {
        DphPaymentTimeoutFragment timeout = new DphPaymentTimeoutFragment();
        ScreenHost host = show(timeout, fare(250, 230, 260), R.id.action_paymentBaseFragment_to_paymentResultFragment, R.id.ScanPurpleFragment);
        assertEquals("交易逾時", text(panel(timeout).labelThree));

        Bundle bh5 = new Bundle();
        bh5.putString("state", "1");
        bh5.putString("msg", "已付款");
        host.activity.getSupportFragmentManager().setFragmentResult("BH5", bh5);

        assertEquals(R.id.action_paymentBaseFragment_to_paymentResultFragment, host.at());
        assertTrue(host.args().getBoolean("payResult"));
        assertEquals("已付款", host.args().getString("payResultMsg"));
        assertEquals(250, host.args().getInt("amount"));
    }

    @Test
    public void authWaitOffersCloseInItsLast90SecondsAndEndsAtTheDeadline() {
        boolean[] finished = new boolean[1];
        DphPaymentWaitAuthDialog wait = new DphPaymentWaitAuthDialog(() -> finished[0] = true);
        Bundle args = new Bundle();
        args.putLong("authTimeoutTimestamps", System.currentTimeMillis() + 100_000);
        wait.setArguments(args);
        ScreenHost host = show(new DphPaymentTimeoutFragment(), fare(250, 230, 260));
        wait.show(host.activity.getSupportFragmentManager(), "auth");
        shadowOf(Looper.getMainLooper()).idle();
        View close = wait.requireDialog().findViewById(R.id.actionButton);
        assertEquals(View.GONE, close.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertFalse(finished[0]);

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(90));
        assertTrue(finished[0]);
        assertFalse(wait.isAdded());
    }

    /** Its 交易幫助 opens the help page and closes the wait, which would stay over the page's buttons. */
    @Test
    public void authWaitsHelpLeavesTheHelpPageUncovered() {
        DphPaymentWaitAuthDialog wait = new DphPaymentWaitAuthDialog(() -> { });
        Bundle args = new Bundle();
        args.putLong("authTimeoutTimestamps", System.currentTimeMillis() + 60_000);
        wait.setArguments(args);
        DphPaymentTimeoutFragment payment = new DphPaymentTimeoutFragment();
        ScreenHost host = show(payment, fare(250, 230, 260), R.id.action_dphAuthWaitingDialog_to_paymentTimeoutFragment);
        wait.show(payment.getChildFragmentManager(), "auth");
        shadowOf(Looper.getMainLooper()).idle();

        click(wait.requireDialog().findViewById(R.id.actionButton));
        assertEquals(R.id.action_dphAuthWaitingDialog_to_paymentTimeoutFragment, host.at());
        assertFalse(wait.isAdded());
    }

    @Test
    public void timeoutOffersScanPay() {
        DphPaymentTimeoutFragment timeout = new DphPaymentTimeoutFragment();
        ScreenHost host = show(timeout, fare(250, 230, 260), R.id.ScanPurpleFragment);
        assertEquals("改用掃碼支付", text(panel(timeout).leftButton));
        click(panel(timeout).leftButton);
        assertEquals(R.id.ScanPurpleFragment, host.at());
    }

    @Test
    public void voucherChoicesLeadToTheirPagesAndAFareHidesTheSignLink() {
        DphPaymentChangeVoucherFragment voucher = new DphPaymentChangeVoucherFragment();
        // The meter input's voucher choice hands on the fare as "calcAmt".
        Bundle args = new Bundle();
        args.putInt("calcAmt", 230);
        ScreenHost host = show(voucher, args, R.id.dphPaymentQrVoucherFragment, R.id.showEVoucherFragment);
        ScrollListPanelBinding views = ScrollListPanelBinding.bind(voucher.requireView());
        RecyclerView grid = views.recyclerView;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, views.textSecond.getVisibility());

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(R.id.dphPaymentQrVoucherFragment, host.at());
        assertEquals("qrSign", host.args().getString("qrId"));

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(R.id.showEVoucherFragment, host.at());
    }

    private static GeneratorItem generator(String id, int max, String descAlert) throws Exception {
        return new GeneratorItem(new JSONObject().put("Id", id).put("Name", id).put("ApiQrGen", "/gen")
                .put("Max", max).put("DescAlert", descAlert).put("TitleAlert", "超過上限"));
    }

    private static ItemCache.Section section(String title, String... ids) throws Exception {
        return new ItemCache.Section(new JSONObject().put("Title", title).put("ContentList", new org.json.JSONArray(ids)));
    }

    @Test
    public void offsetListShowsTheSectionsUpToTheFirstGapAndATapOpensTheQr() throws Exception {
        GlobalState.connectionManager.getItemsById().put("O1", generator("O1", 0, ""));
        GlobalState.connectionManager.getItemsById().put("ezcard", new app.pay.model.ThirdPayItem(
                new JSONObject().put("Id", "ezcard").put("IconUrl", "").put("Name", "悠遊卡")));
        GlobalState.connectionManager.getExtraItems().put("Offset0", section("好孕", "O1", "ezcard", "missing"));
        GlobalState.connectionManager.getExtraItems().put("Offset2", section("不顯示", "O1"));
        DphPaymentOffsetQrListFragment list = new DphPaymentOffsetQrListFragment();
        Bundle args = fare(250, 230, 260);
        args.putInt("calcAmt", 350); // as 乘客改付款方式 hands its arguments on
        ScreenHost host = show(list, args, R.id.action_dphPaymentOffsetQrListFragment_to_qrCodeShowFragment);
        RecyclerView grid = RecyclerPanelBinding2.bind(list.requireView()).recyclerList;
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, grid.getAdapter().getItemCount());
        // the card app's row asks it to charge the fare
        android.content.pm.PackageInfo cardApp = new android.content.pm.PackageInfo();
        cardApp.packageName = "icerapi.testaar";
        shadowOf(host.activity.getPackageManager()).installPackage(cardApp);
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.container).performClick();
        assertEquals("mtaxiezcard://launch/?target=ezcard&amount=350",
                shadowOf(host.activity).getNextStartedActivityForResult().intent.getDataString());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();

        assertEquals(R.id.action_dphPaymentOffsetQrListFragment_to_qrCodeShowFragment, host.at());
        assertEquals("O1", host.args().getString("offsetId"));
    }

    @Test
    public void qrAlertExplainsTheAmountOverTheLimit() throws Exception {
        GlobalState.connectionManager.getItemsById().put("Q1", generator("Q1", 1000, "上限%%max%%元，超出%%enter%%-%%max%%元"));
        Bundle args = fare(1200, 0, 0);
        args.putString("inputJson", "{\"qrCodeId\":\"Q1\"}");
        DphPaymentQrAlertFragment over = new DphPaymentQrAlertFragment();
        show(over, args);
        assertEquals("上限1000元，超出200元\n\n車資總計：", text(CornerActionBinding.bind(over.requireView()).textTwo));

        DphPaymentQrAlertFragment under = new DphPaymentQrAlertFragment();
        args = fare(800, 0, 0);
        args.putString("inputJson", "{\"qrCodeId\":\"Q1\"}");
        ScreenHost host = show(under, args, R.id.action_nav_dph_payment_qr_alert_to_nav_dph_payment_select);
        assertEquals("車資總計：", text(CornerActionBinding.bind(under.requireView()).textTwo));
        click(CornerActionBinding.bind(under.requireView()).actionButton);
        assertEquals(R.id.action_nav_dph_payment_qr_alert_to_nav_dph_payment_select, host.at());
    }

    @Test
    public void balancePaymentWithoutAStoredNoticeStillOpens() throws Exception {
        Bundle args = fare(150, 140, 160);
        args.putString("inputJson", "{\"digits\":\"100\",\"payMode\":\"easy\"}");
        DphPaymentBalanceFragment balance = new DphPaymentBalanceFragment();
        show(balance, args);
        assertEquals("", text(ScrollTextBinding.bind(balance.requireView()).messageView));
    }

    @Test
    public void balancePaymentTellsTheShortageSendsTheBalanceAndAwaitsTheResult() throws Exception {
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "balance", new JSONObject().put("easy",
                new JSONObject().put("notification", "車資%amount%，餘額%balance_amount%，不足%shortage_amount%")
                        .put("success", "").put("fail", "")).toString());
        Bundle args = fare(150, 140, 160);
        args.putString("inputJson", "{\"digits\":\"100\",\"payMode\":\"easy\"}");
        DphPaymentBalanceFragment balance = new DphPaymentBalanceFragment();
        ScreenHost host = show(balance, args, R.id.action_dphPaymentBalance_to_dphPaymentBalanceResult);
        ScrollTextBinding views = ScrollTextBinding.bind(balance.requireView());
        assertEquals("車資150，餘額100，不足50", text(views.messageView));

        click(views.cancelButton);
        assertTrue(lastSent().startsWith("H0/100/"));
        assertTrue(lastSent().endsWith("/140/160"));
        assertNotNull(host.activity.getSupportFragmentManager().findFragmentByTag("DphPaymentBalanceWaitingDialog"));

        Bundle bh0 = new Bundle();
        bh0.putString("state", "0");
        bh0.putString("msg", "扣款失敗");
        host.activity.getSupportFragmentManager().setFragmentResult("BH0", bh0);
        assertEquals(R.id.action_dphPaymentBalance_to_dphPaymentBalanceResult, host.at());
        assertFalse(host.args().getBoolean("payResult"));
        assertEquals("扣款失敗", host.args().getString("payResultMsg"));
    }
}
