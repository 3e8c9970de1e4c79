package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import app.binding.ComplexFormBinding;
import app.callback.ResultCallback;
import app.binding.FareInputBinding;
import app.binding.ScrollImageBinding;
import app.binding.SegmentedOptionsBinding;
import app.binding.TitledRowBinding;
import app.net2.PrefsHelper;
import app.pay.model.GeneratorItem;
import app.state.GlobalState;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import route.RoutePoint;

import testsupport.MainLoop;
import testsupport.ScreenFixture;
import testsupport.ScreenHost;

/**
 * The screens that open a payment: the fare entry, the choice of methods, the QR shown to the
 * passenger and the other-pay QR; what they show, what they ask the server and where they lead.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentEntryScreensTest {
    @Rule
    public final ScreenFixture fixture = ScreenFixture.recording();

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private GeneratorItem generator(String id, String extra) throws Exception {
        JSONObject json = new JSONObject().put("Id", id).put("Name", id).put("ApiQrGen", fixture.backend().url("/gen"));
        JSONObject more = new JSONObject(extra);
        for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, more.get(key));
        }
        GeneratorItem item = new GeneratorItem(json);
        GlobalState.connectionManager.getItemsById().put(id, item);
        return item;
    }

    @Test
    public void fareEntryCleansTheAmountAndGoesOnWithTheServersDiscount() throws Exception {
        GlobalState.meterMode = "10";
        AtomicReference<String> asked = fixture.backend().answer("/oneWeb/cgi/get.do/discountCalc", "{\"status\":\"OK\",\"dis_amt\":300,\"alert_msg\":\"敬老優惠\"}");
        Bundle args = new Bundle();
        args.putString("inputJson", "{\"dialog\":\"cash\"}");
        DphPaymentCalculatorFragment fare = new DphPaymentCalculatorFragment();
        ScreenHost host = new ScreenHost(fixture.main(new androidx.fragment.app.Fragment()), fare, args,
                R.id.action_to_PaymentFragment, R.id.action_to_CashDialogFragment);
        FareInputBinding views = FareInputBinding.bind(fare.requireView());
        assertEquals("跳錶金額", text(views.toolbar.tvTitle));
        assertTrue(MainLoop.until(() -> "藍芽車錶".equals(text(views.toolbar.btnBle))));
        assertTrue(!views.btnConfirm.isEnabled());

        views.etAmount.setText("100000");
        assertEquals(View.VISIBLE, views.tvError.getVisibility());
        views.etAmount.setText("03a50");
        assertEquals("350", text(views.etAmount));
        assertTrue(views.btnConfirm.isEnabled() && views.btnCash.isEnabled());
        assertEquals(View.GONE, views.tvError.getVisibility());

        views.btnConfirm.performClick();
        assertTrue(MainLoop.until(() -> host.at() == R.id.action_to_PaymentFragment));
        assertEquals(300, host.args().getInt("calcCash"));
        assertEquals(350, host.args().getInt("originMeterCash"));
        assertEquals("敬老優惠", host.args().getString("discountMsg"));
        assertEquals("cash", host.args().getString("dialogType"));
        assertTrue(asked.get().contains("350"));

        views.etAmount.setText("123");
        views.btnConfirm.performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void onDutyTheFareCheckSendsTheGpsJumpsTheRouteLogLeftOut() throws Exception {
        AtomicReference<String> asked = fixture.backend().answer("/oneWeb/cgi/get.do/midMeterFareChk", "{}");
        GlobalState.dutyStatus = 1;
        GlobalState.meterMode = "10";
        GlobalState.audioPlayer = new ResultCallback();
        try {
            // 20 s standing at the start, and a jump of about 111 km in 10 s between that the log leaves out
            RoutePoint start = new RoutePoint(new LatLng(25.0, 121.5), 0, 1_000_000L);
            RoutePoint jump = new RoutePoint(new LatLng(26.0, 121.5), 0, 1_010_000L);
            RoutePoint back = new RoutePoint(new LatLng(25.00001, 121.5), 0, 1_020_000L);
            GlobalState.audioPlayer.add("W1", start);
            assertTrue(!GlobalState.audioPlayer.accept("W1", jump));
            GlobalState.audioPlayer.add("W1", back);

            Bundle args = new Bundle();
            args.putString("inputJson", "{\"dialog\":\"cash\"}");
            DphPaymentCalculatorFragment fare = new DphPaymentCalculatorFragment();
            new ScreenHost(fixture.main(new androidx.fragment.app.Fragment()), fare, args,
                    R.id.action_to_PaymentFragment, R.id.action_to_CashDialogFragment);
            FareInputBinding views = FareInputBinding.bind(fare.requireView());
            views.etAmount.setText("350");
            views.btnConfirm.performClick();

            assertTrue(MainLoop.until(() -> asked.get() != null));
            JSONObject acc = new JSONObject(asked.get().substring(asked.get().indexOf(' ') + 1)).getJSONObject("acc");
            assertEquals(10, acc.getInt("tm_disappear"));
            assertEquals((int) GlobalState.audioPlayer.removedDistance(), acc.getInt("dist_disappear"));
            assertTrue(acc.getInt("dist_disappear") > 110_000);
        } finally {
            GlobalState.audioPlayer = new ResultCallback();
        }
    }

    @Test
    public void cashEntryShowsTheFareAndReportsTheCashTaken() throws Exception {
        GlobalState.isOfflineMode = true;
        GlobalState.activeWorkId = "W9";
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "enterTitle", "現金收款");
        Bundle args = new Bundle();
        args.putInt("calcCash", 300);
        args.putInt("originMeterCash", 350);
        args.putString("discountMsg", "敬老優惠");
        args.putBoolean("passByCalc", false);
        args.putString("dialogType", "cash");
        args.putString("inputJson", "{\"msg1\":\"請向乘客收現金\",\"cal\":\"noResponse\"}");
        DphPaymentMeterInputFragment entry = new DphPaymentMeterInputFragment();
        ScreenHost host = new ScreenHost(entry, args, R.id.action_PaymentMeterInputFragment_to_PaymentCashOptionFragment);
        ComplexFormBinding views = ComplexFormBinding.bind(entry.requireView());
        assertEquals("現金收款", text(views.header.titleText));
        assertEquals("300", text(views.editText));
        assertEquals("請向乘客收現金\n\n敬老優惠", text(views.status5));

        fixture.sent().clear();
        views.bottomButton3.performClick();
        assertTrue(fixture.sent().get(0).data.startsWith("H2/cash/300/"));
        assertTrue(fixture.sent().get(0).data.contains("/W9/300/350//"));
        assertEquals(R.id.action_PaymentMeterInputFragment_to_PaymentCashOptionFragment, host.at());
        assertEquals(300, host.args().getInt("amount"));
    }

    /** The fare sent through the fleet's payment: the waiting dialog, and the pages after it, carry the amount (the QR items read it). */
    @Test
    public void paymentEntryHandsTheAmountOnToTheWait() throws Exception {
        Bundle args = new Bundle();
        args.putInt("calcCash", 250);
        args.putString("dialogType", "payment");
        args.putString("inputJson", "{\"ctype\":\"dphpay\",\"msg1\":\"請乘客付款\",\"authMode\":\"third-party\"}");
        DphPaymentMeterInputFragment entry = new DphPaymentMeterInputFragment();
        ScreenHost host = new ScreenHost(entry, args);
        ComplexFormBinding views = ComplexFormBinding.bind(entry.requireView());
        views.editText.setText("250");
        views.bottomButton3.performClick();
        host.activity.getSupportFragmentManager().executePendingTransactions();
        androidx.fragment.app.Fragment wait = host.activity.getSupportFragmentManager().findFragmentByTag("DphPaymentWaitingDialog");
        assertEquals(250, wait.requireArguments().getInt("amount"));
    }

    @Test
    public void aPaidResultOpensTheFinishPageOnceNotAgainWhenThePageResumes() throws Exception {
        Bundle args = new Bundle();
        args.putInt("calcCash", 250);
        args.putString("dialogType", "payment");
        args.putString("inputJson", "{\"ctype\":\"dphpay\",\"msg1\":\"請乘客付款\",\"authMode\":\"third-party\"}");
        DphPaymentMeterInputFragment entry = new DphPaymentMeterInputFragment();
        ScreenHost host = new ScreenHost(entry, args, R.id.action_PaymentMeterInputFragment_to_PaymentFinishFragment);
        ComplexFormBinding views = ComplexFormBinding.bind(entry.requireView());
        views.editText.setText("250");
        views.bottomButton3.performClick();
        Bundle paid = new Bundle();
        paid.putString("state", "1");
        paid.putString("msg", "已付款");
        FragmentManager screens = host.activity.getSupportFragmentManager();
        screens.setFragmentResult("BH0", paid);
        assertEquals(R.id.action_PaymentMeterInputFragment_to_PaymentFinishFragment, host.at());

        host.nav.popBackStack();
        screens.beginTransaction().setMaxLifecycle(entry, Lifecycle.State.STARTED).commitNow();
        screens.beginTransaction().setMaxLifecycle(entry, Lifecycle.State.RESUMED).commitNow();
        assertEquals(1, host.at());
    }

    @Test
    public void methodsAreButtonsFromTheSettingsAndEachDoesItsAction() throws Exception {
        GlobalState.driverMvpn = "123456";
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "ver2_amountText", "車資 %%amount%% 元");
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "payMethodList", new JSONArray()
                .put(new JSONObject().put("title", "掃碼付").put("action", "qrPage").put("type", "page").put("show_mode", 0))
                .put(new JSONObject().put("title", "通知車隊").put("action", fixture.backend().url("/api?m=%%mvpn%%&a=%%enter%%")).put("type", "API").put("show_mode", 0))
                .put(new JSONObject().put("title", "缺欄位")).toString());
        Bundle args = new Bundle();
        args.putInt("amount", 250);
        DphPaymentCashMethod methods = new DphPaymentCashMethod();
        ScreenHost host = new ScreenHost(methods, args, R.id.dphPaymentWithQrFragment, R.id.dphPaymentCashFragment);
        TitledRowBinding views = TitledRowBinding.bind(methods.requireView());
        assertEquals("車資 250 元", text(views.subtitleText));
        assertEquals(2, views.container.getChildCount());
        assertEquals("通知車隊", text((TextView) views.container.getChildAt(1)));

        AtomicReference<String> asked = fixture.backend().answer("/api", "{}");
        views.container.getChildAt(1).performClick();
        assertTrue(MainLoop.until(() -> asked.get() != null));
        assertTrue(asked.get().startsWith("/api?m=123456&a=250 "));

        views.container.getChildAt(0).performClick();
        assertEquals(R.id.dphPaymentWithQrFragment, host.at());
        assertEquals(250, host.args().getInt("amount"));
    }

    @Test
    public void passengerQrShowsTheAmountOverTheLimitAndATimeoutOnAFailedRequest() throws Exception {
        generator("Q1", "{\"Max\":300,\"DescShow\":\"上限%%max%%元，另付%%enter%%-%%max%%元\",\"TitleAlert\":\"超過上限\"}");
        fixture.backend().answer("/gen", "{\"status\":\"OK\",\"QR\":\"PAY-500\"}");
        Bundle args = new Bundle();
        args.putInt("amount", 500);
        args.putString("inputJson", "{\"qrCodeId\":\"Q1\"}");
        DphPaymentQrShowFragment qr = new DphPaymentQrShowFragment();
        ScreenHost host = new ScreenHost(qr, args, R.id.QrAlertFragment, R.id.QrTimeoutFragment);
        SegmentedOptionsBinding views = SegmentedOptionsBinding.bind(qr.requireView());
        assertEquals("上限300元，另付200元", text(views.captionText));
        assertEquals(View.GONE, views.optionGroup.getVisibility());
        assertEquals("返回", text(views.primaryButton));
        assertTrue(MainLoop.until(() -> views.icon.getDrawable() != null));

        views.footer.leftButton.performClick();
        assertEquals(R.id.QrAlertFragment, host.at());

        fixture.backend().answer("/gen", "{\"status\":\"ERR\",\"RtMessage\":\"停用\"}");
        DphPaymentQrShowFragment failing = new DphPaymentQrShowFragment();
        ScreenHost failed = new ScreenHost(failing, args, R.id.QrAlertFragment, R.id.QrTimeoutFragment);
        assertTrue(MainLoop.until(() -> failed.at() == R.id.QrTimeoutFragment));
    }

    @Test
    public void passengerQrForAnItemTheSettingsLackClosesThePage() throws Exception {
        Bundle args = new Bundle();
        args.putInt("amount", 500);
        args.putString("inputJson", "{\"qrCodeId\":\"Q9\"}");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        boolean[] popped = {false};
        activity.getSupportFragmentManager().setFragmentResultListener("popFragment", activity, (k, b) -> popped[0] = true);
        new ScreenHost(activity, new DphPaymentQrShowFragment(), args);
        assertTrue(popped[0]);
    }

    @Test
    public void otherPayShowsTheCommonQrForTheFareAndLeadsToThePaperVoucher() throws Exception {
        generator("commonqr", "{\"DescShow\":\"請掃碼支付 %%enter%% 元\"}");
        AtomicReference<String> asked = fixture.backend().answer("/gen", "{\"status\":\"OK\",\"QR\":\"COMMON-350\"}");
        Bundle args = new Bundle();
        args.putInt("calcAmt", 350);
        args.putInt("voucherAmt", 400);
        DphPaymentOtherPayFragment other = new DphPaymentOtherPayFragment();
        ScreenHost host = new ScreenHost(other, args, R.id.action_nav_dph_payment_other_pay_to_nav_dph_payment_paper_voucher);
        ScrollImageBinding views = ScrollImageBinding.bind(other.requireView());
        assertEquals("請掃碼支付 350 元", text(views.text));
        ImageView image = views.bodyImg;
        assertTrue(MainLoop.until(() -> image.getDrawable() != null));
        assertTrue(asked.get().contains("\"old\":\"400\""));

        views.header.actionButton.performClick();
        assertEquals(R.id.action_nav_dph_payment_other_pay_to_nav_dph_payment_paper_voucher, host.at());
        assertEquals(350, host.args().getInt("calcAmt"));
    }
}
