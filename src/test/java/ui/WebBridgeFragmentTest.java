package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.net2.PrefsHelper;
import app.pay.model.GeneratorItem;
import app.pay.model.PaperItem;
import app.trip.OffsetInfo;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment.DphPaymentMeterInputFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScreenFixture;

/** The payment host: a task's input opens the payment graph at its fare screen, which moves on through the graph and closes the host. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void aFixedFareTaskOpensThePaymentEntryAndItsBackClosesTheHost() throws Exception {
        // A trip's payment: its work id set, the session fields as the state reset leaves them.
        app.state.GlobalState.resetState();
        app.state.GlobalState.activeWorkId = "W1";
        JSONObject task = new JSONObject().put("dialog", "payment").put("cal", "fixed").put("amt", "250")
                .put("ctype", "cash").put("msg1", "請收款");
        WebBridgeFragment bridge = WebBridgeFragment.newInstance(task);
        fixture.main(bridge);

        NavHostFragment host = (NavHostFragment) bridge.getChildFragmentManager().findFragmentById(R.id.fragment_view);
        NavController nav = host.getNavController();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.PaymentMeterInputFragment, nav.getCurrentDestination().getId());
        assertEquals(R.id.dest_map_wrap, nav.getPreviousBackStackEntry().getDestination().getId());
        Bundle args = nav.getCurrentBackStackEntry().getArguments();
        assertEquals(250, args.getInt("calcCash"));
        assertEquals("payment", args.getString("dialogType"));
        assertEquals(task.toString(), args.getString("inputJson"));

        DphPaymentMeterInputFragment entry = (DphPaymentMeterInputFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(bridge.isAdded());
        entry.requireView().findViewById(R.id.header_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.isAdded());
    }

    /** The payment host on the main screen, opened with the task's input; its graph's navigation controller. */
    private NavController open(JSONObject task) throws Exception {
        WebBridgeFragment bridge = WebBridgeFragment.newInstance(task);
        fixture.main(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        return ((NavHostFragment) bridge.getChildFragmentManager().findFragmentById(R.id.fragment_view)).getNavController();
    }

    /** The view of the screen the graph shows. */
    private View shown(int id) {
        NavHostFragment host = (NavHostFragment) fixture.main().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WebBridgeFragment).findFirst().get().getChildFragmentManager().findFragmentById(R.id.fragment_view);
        return host.getChildFragmentManager().getPrimaryNavigationFragment().requireView().findViewById(id);
    }

    @Test
    public void theCashPageShowsBothMethodsMobilePaymentOpensThePassengersQrPageAndItsHeaderTheCashEntry() throws Exception {
        app.state.GlobalState.resetState();
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "payMethodList", new JSONArray()
                .put(new JSONObject().put("title", "已收現金，完成收款").put("action", "finish").put("type", "page").put("show_mode", 0))
                .put(new JSONObject().put("title", "改用行動支付").put("action", "qrPage").put("type", "page").put("show_mode", 0)).toString());
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "qrUrl", "https://pay.example/cashpay/qr?enter=%%enter%%");
        NavController nav = open(new JSONObject().put("dialog", "cash").put("cal", "fixed").put("amt", "250")
                .put("ctype", "dphpay").put("paycat", "cash").put("msg1", "請收現金"));
        shown(R.id.bottom_button3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.PaymentCashOptionFragment, nav.getCurrentDestination().getId());

        ViewGroup methods = (ViewGroup) shown(R.id.container);
        assertEquals(2, methods.getChildCount());
        for (int i = 0; i < 2; i++) {
            View method = methods.getChildAt(i);
            assertTrue(method.getWidth() > 0 && method.getHeight() > 0 && method.getRight() <= methods.getWidth());
        }
        methods.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.PaymentQrCodeContainerFragment, nav.getCurrentDestination().getId());
        assertEquals(250, nav.getCurrentBackStackEntry().getArguments().getInt("amount"));

        nav.popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        shown(R.id.header_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.PaymentMeterInputFragment, nav.getCurrentDestination().getId());
        assertEquals("cash", nav.getCurrentBackStackEntry().getArguments().getString("dialogType"));
    }

    @Test
    public void thePaperVouchersOffsetGoesBackToThePaymentEntry() throws Exception {
        app.state.GlobalState.resetState();
        JSONObject paper = new JSONObject().put("Id", "P1").put("Name", "紙本乘車券").put("Max", 100).put("IconUrl", "")
                .put("discountUrl", "").put("TitleShow", "紙本乘車券").put("DescShow", "折抵 %%max%% 元");
        for (String key : new String[] {"TitleEnter", "DescEnter", "TitleAlert", "DescAlert"}) paper.put(key, "");
        app.state.GlobalState.connectionManager.getItemsById().put("P1", new PaperItem(paper));
        app.state.GlobalState.notifyManager.setOffsetInfo("", new OffsetInfo(new JSONObject().put("offsetEnable", "1").put("offset", "P1")));
        NavController nav = open(new JSONObject().put("dialog", "payment").put("cal", "fixed").put("amt", "250")
                .put("ctype", "dphpay").put("msg1", "請收款"));
        shown(R.id.bottom_button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.qrCodeShowFragment, nav.getCurrentDestination().getId());

        shown(R.id.submit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.PaymentMeterInputFragment, nav.getCurrentDestination().getId());
        assertEquals(100, nav.getCurrentBackStackEntry().getArguments().getInt("paperOffsetAmt"));
    }

    /** The two timeout pages' 改用掃碼支付 open the QR收款 items, the QR one's 重試一次 the QR page, each with the arguments it hands on. */
    @Test
    public void theTimeoutPagesScanPayOpensTheQrItemsAndTheQrRetryTheQrPageAgain() throws Exception {
        app.state.GlobalState.resetState();
        app.state.GlobalState.connectionManager.getItemsById().put("JKO", new GeneratorItem(new JSONObject()
                .put("Id", "JKO").put("Name", "街口支付").put("ApiQrGen", "/gen")));
        NavController nav = open(new JSONObject().put("dialog", "cash").put("cal", "fixed").put("amt", "250")
                .put("ctype", "dphpay").put("paycat", "cash").put("msg1", "請收現金"));
        Bundle args = new Bundle();
        args.putInt("amount", 250);
        args.putString("inputJson", "{\"qrCodeId\":\"JKO\"}");
        assertEquals(R.id.nav_dph_payment_qr_pay, tapped(nav, R.id.QrTimeoutFragment, args, R.id.action_panel_right));
        assertEquals(R.id.PaymentQrCodeContainerFragment, tapped(nav, R.id.dphPayNfcFail, args, R.id.action_panel_left));
    }

    /** The page opened with the arguments, its button tapped: the page it opens, which got the amount handed on. */
    private int tapped(NavController nav, int page, Bundle args, int button) {
        nav.navigate(page, args);
        shadowOf(Looper.getMainLooper()).idle();
        shown(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(250, nav.getCurrentBackStackEntry().getArguments().getInt("amount"));
        return nav.getCurrentDestination().getId();
    }
}
