package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.ListScreenBinding;
import app.binding.ScrollableListBinding;
import app.binding.SummaryBinding;
import app.event.EventMessage;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import reserve.CashQrFragment;
import testsupport.MainLoop;
import testsupport.ScreenFixture;
import testsupport.ScreenHost;

/**
 * The screens where the passenger changes how to pay: the other-method grids, the old-age card
 * list with its external card app, and the passenger-scan QR offer.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentChangeMethodScreensTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private final List<EventMessage> posted = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onPosted(EventMessage message) {
        org.json.JSONObject data = message.payload.optJSONObject("data");
        if (data != null && "BH5".equals(data.optString("cmd"))) posted.add(message);
    }

    @Before
    public void start() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    private static Bundle fare() {
        Bundle args = new Bundle();
        args.putInt("calcAmt", 350);
        args.putInt("originMeterCash", 400);
        args.putInt("voucherAmt", 400);
        return args;
    }

    private static void tap(RecyclerView grid, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void otherMethodChoicesLeadToTheirPagesWithTheFare() {
        DphPaymentChangeOtherMethodFragment other = new DphPaymentChangeOtherMethodFragment();
        ScreenHost host = new ScreenHost(other, fare(), R.id.dphPaymentChangeOldFragment, R.id.showQrPayFragment,
                R.id.dphPaymentPregnantCouponFragment, R.id.dphPaymentChangeVoucherFragment);
        ScrollableListBinding views = ScrollableListBinding.bind(other.requireView());
        assertEquals("乘客改付款方式", views.header.titleText.getText().toString());
        assertEquals(2, views.firstList.getAdapter().getItemCount());
        assertEquals(4, views.secondList.getAdapter().getItemCount());

        tap(views.firstList, 1);
        assertEquals(R.id.dphPaymentChangeOldFragment, host.at());
        assertEquals(350, host.args().getInt("calcAmt"));
        tap(views.firstList, 0);
        assertEquals(R.id.dphPaymentPregnantCouponFragment, host.at());
        tap(views.secondList, 1);
        assertEquals(R.id.showQrPayFragment, host.at());
        assertEquals(350, host.args().getInt("amount"));
        views.header.container.performClick();
        assertEquals(R.id.dphPaymentChangeVoucherFragment, host.at());

        tap(views.secondList, 2);
        assertEquals("請打開實體刷卡機，輸入金額，對乘客實體信用卡扣款。\n如果沒有實體刷卡機，請至隊部免費申請。", message());
    }

    @Test
    public void otherMethodCardAppGetsTheFareAndOnlyAPaidResultIsPosted() throws Exception {
        DphPaymentChangeOtherMethodFragment other = new DphPaymentChangeOtherMethodFragment();
        ScreenHost host = new ScreenHost(other, fare());
        RecyclerView grid = ScrollableListBinding.bind(other.requireView()).secondList;

        tap(grid, 3);
        ShadowActivity.IntentForResult card = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("creditpay://launch/?amount=350", card.intent.getDataString());
        assertEquals("com.tmc.creditpay", card.intent.getPackage());
        shadowOf(host.activity).receiveResult(card.intent, Activity.RESULT_OK,
                new Intent().putExtra("state", 2).putExtra("msg", "卡片逾期"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("卡片逾期", message());
        assertTrue(posted.isEmpty());

        tap(grid, 3);
        card = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(card.intent, Activity.RESULT_OK,
                new Intent().putExtra("state", 0).putExtra("msg", "刷卡成功"));
        assertEquals(1, posted.size());
        assertEquals("1", posted.get(0).payload.getJSONObject("data").getString("state"));
        assertEquals("刷卡成功", posted.get(0).payload.getJSONObject("data").getString("msg"));
    }

    @Test
    public void oldAgeCardOpensTheCardAppAndAPaidResultReachesTheResultPage() {
        DphPaymentOldOffsetFragment cards = new DphPaymentOldOffsetFragment();
        ScreenHost host = new ScreenHost(cards, fare(), R.id.action_paymentBaseFragment_to_paymentResultFragment, R.id.action_global_payment);
        // The task manager routes the posted BH5 on its own thread; the payment graph's host relays it to the screen.
        fixture.manager().setAlertListener((state, msg, isOffset) -> {
            Bundle b = new Bundle();
            b.putString("state", state);
            b.putString("msg", msg);
            b.putBoolean("isOffset", isOffset);
            host.activity.getSupportFragmentManager().setFragmentResult("BH5", b);
        });
        ListScreenBinding views = ListScreenBinding.bind(cards.requireView());
        assertEquals(10, views.recyclerView.getAdapter().getItemCount());

        tap(views.recyclerView, 2);
        ShadowActivity.IntentForResult card = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("exampleezcard://launch/?target=ezcard&amount=350", card.intent.getDataString());
        shadowOf(host.activity).receiveResult(card.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("交易失敗！", message());

        tap(views.recyclerView, 3);
        card = shadowOf(host.activity).getNextStartedActivityForResult();
        shadowOf(host.activity).receiveResult(card.intent, Activity.RESULT_OK,
                new Intent().putExtra("state", 0).putExtra("msg", "敬老卡扣款成功"));
        assertTrue(MainLoop.until(() -> host.at() == R.id.action_paymentBaseFragment_to_paymentResultFragment));
        assertTrue(host.args().getBoolean("payResult"));
        assertEquals("敬老卡扣款成功", host.args().getString("payResultMsg"));
        fixture.manager().setAlertListener(null);

        views.includeHeader.actionButton.performClick();
        assertEquals(R.id.action_global_payment, host.at());
    }

    @Test
    public void changeQrOpensTheStartPageForItsDeadlineOrSendsThePayGatewayRequest() throws Exception {
        GlobalState.activeWorkId = "W7";
        MainActivity main = fixture.main(new androidx.fragment.app.Fragment());
        DphPaymentChangeQrFragment qr = new DphPaymentChangeQrFragment();
        ScreenHost host = new ScreenHost(main, qr, fare(), R.id.dphPaymentQrStartFragment, R.id.dphPaymentQrStartFragmentSec);
        SummaryBinding views = SummaryBinding.bind(qr.requireView());
        assertEquals("改用乘客掃碼支付", views.footer.titleText.getText().toString());
        views.footer.container.performClick();
        assertEquals(R.id.dphPaymentQrStartFragment, host.at());

        Bundle timed = fare();
        timed.putLong("authTimeoutTimestamps", System.currentTimeMillis() + 60_000);
        DphPaymentChangeQrFragment timedQr = new DphPaymentChangeQrFragment();
        ScreenHost timedHost = new ScreenHost(main, timedQr, timed, R.id.dphPaymentQrStartFragment, R.id.dphPaymentQrStartFragmentSec);
        SummaryBinding.bind(timedQr.requireView()).footer.container.performClick();
        assertEquals(R.id.dphPaymentQrStartFragmentSec, timedHost.at());

        GlobalState.listVersion = 1;
        AtomicReference<String> asked = fixture.backend().answer("/redir/get.do/tohgw", "{\"status\":\"OK\"}");
        views.icon.performClick();
        assertTrue(MainLoop.until(() -> GlobalState.listVersion == 0));
        assertTrue(java.net.URLDecoder.decode(asked.get(), "UTF-8").contains("\"work_id\":\"W7\""));
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CashQrFragment));
    }
}
