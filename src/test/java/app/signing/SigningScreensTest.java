package app.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.binding.CornerButtonPanelBinding;
import app.binding.ScannerSwitchBinding;
import app.pay.model.GeneratorItem;
import app.pay.model.QrSigningItem;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/**
 * The e-signing screens: the phone authorization asks the server for the passenger's phone and
 * has it confirmed or refused; the QR signing asks for the camera and without it shows the scan
 * hint; the signing QR payment takes an amount, confirms it and shows the server's QR, or tells
 * that the QR is unknown.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningScreensTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** The signing page for trip W9, opened with 250, whose passenger's phone the server gives as 0912345678. */
    private SigningFragment openedForPhone0912345678() throws Exception {
        GlobalState.activeWorkId = "W9";
        signingItem();
        fixture.backend().answer("/paycmd/cgi/get.do/mvpnGetPhpone", "{\"status\":\"OK\",\"phone\":\"0912345678\"}");
        SigningFragment screen = SigningFragment.newInstance("S1", 250);
        fixture.main(screen);
        return screen;
    }

    @Test
    public void phoneAuthorizationAsksTheServerAndConfirmsTheLastFourDigitsOrRefuses() throws Exception {
        SigningFragment screen = openedForPhone0912345678();
        assertEquals("企業乘客手機號授權畫面", ((TextView) screen.requireView().findViewById(R.id.txt_title)).getText().toString());
        // the layout it shares with the QR signing: the 返回 shown is the one its back listens on
        TextView back = screen.requireView().findViewById(R.id.backButton);
        assertEquals("返回", back.getText().toString());
        assertTrue(back.hasOnClickListeners());
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("叫車後4碼5678，"));

        // the phone confirmed: its company (checked in the company list) with the agreed route, picked from a list of rows, then the amount's confirmation over the page
        fixture.backend().answer("/ebill/ppe_exec_sp.php", "{\"Svc\":1,\"Api_ret\":1,\"payload\":{\"pkt_json\":[{\"ppe_id\":\"P1\",\"ppe_comid\":\"C1\","
                + "\"cname\":\"大公司\",\"is_ridetm\":\"Y\",\"nego\":\"1\",\"task\":[]}]}}");
        fixture.backend().answer("/redir/get.do/redir", "{\"retid\":1,\"code\":0,\"pkt_json\":[{\"on_addr\":\"臺北車站\",\"of_addr\":\"松山機場\",\"price\":350,\"sn\":1}]}");
        fixture.backend().answer("/paycmd/cgi/get.do/mid2PayHostGwRequest", "{\"status\":\"OK\",\"work_id\":\"T9\"}");
        MainScreen.tap(ShadowDialog.getLatestDialog(), "確認乘客手機號用籤單");
        View root = screen.requireView();
        assertTrue(MainLoop.until(() -> ReflectionHelpers.getField(screen, "routeList") != null));
        root.findViewById(R.id.txt_company).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.rv_items) != null && ((ViewGroup) root.findViewById(R.id.rv_items)).getChildCount() == 1));
        assertNotNull(((ImageView) ((ViewGroup) root.findViewById(R.id.rv_items)).getChildAt(0).findViewById(R.id.img_check)).getDrawable());
        root.findViewById(R.id.backButton).performClick();
        root.findViewById(R.id.rb_route).performClick();
        root.findViewById(R.id.txt_route).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.rv_items) != null && ((ViewGroup) root.findViewById(R.id.rv_items)).getChildCount() == 1));
        ((ViewGroup) root.findViewById(R.id.rv_items)).getChildAt(0).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.txt_route) != null && root.findViewById(R.id.txt_route).isShown()));
        assertEquals("臺北車站 → 松山機場，$350", text(root, R.id.txt_route));
        root.findViewById(R.id.btn_next).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.et_amount) != null && root.findViewById(R.id.et_amount).isShown()));
        root.findViewById(R.id.btn_next).performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm_company) != null));
        View confirm = (View) ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm_company).getParent();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, confirm.getLayoutParams().height);
        fixture.paidShowsTheResult();

        ShadowDialog.reset();
        fixture.backend().answer("/paycmd/cgi/get.do/mvpnGetPhpone", "{\"status\":\"ERR\"}");
        fixture.main(SigningFragment.newInstance("S1", 250));
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("授權未成功", message(ShadowDialog.getLatestDialog()));
    }

    /**
     * A task company's confirmed amount goes up with its task under the loading dialog, which holds off a second tap;
     * paid, the screen's result check ends with the screen.
     */
    @Test
    public void aTaskCompanysAmountIsSentUnderTheLoadingDialogAndItsResultCheckEndsWithTheScreen() throws Exception {
        SigningFragment screen = openedForPhone0912345678();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        fixture.backend().answer("/ebill/ppe_exec_sp.php", "{\"Svc\":1,\"Api_ret\":1,\"payload\":{\"pkt_json\":[{\"ppe_id\":\"P1\",\"ppe_comid\":\"C1\","
                + "\"cname\":\"大公司\",\"is_ridetm\":\"Y\",\"nego\":\"0\",\"task_coride_flag\":\"Y\",\"task\":[{\"taskId\":\"K1\",\"Name\":\"晚場\"}]}]}}");
        AtomicReference<String> updated = fixture.backend().answer("/ebill/RiderInfo.php", "{\"Svc\":1,\"Api_ret\":1}");
        fixture.backend().answer("/paycmd/cgi/get.do/mid2PayHostGwRequest", "{\"status\":\"OK\",\"work_id\":\"T9\"}");
        MainScreen.tap(ShadowDialog.getLatestDialog(), "確認乘客手機號用籤單");
        View root = screen.requireView();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.txt_route) != null && root.findViewById(R.id.btn_next).isShown()));
        root.findViewById(R.id.btn_next).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.et_amount) != null && root.findViewById(R.id.et_amount).isShown()));
        root.findViewById(R.id.btn_next).performClick();
        assertTrue(((Dialog) ReflectionHelpers.getField(screen, "progressDialog")).isShowing());
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm_company) != null));
        assertTrue(updated.get(), updated.get().contains("\"TaskId\":\"K1\""));

        // paid as the fleet tells it: back on the main screen, the screen's own result check ends
        AtomicReference<String> checked = fixture.backend().answer("/paycmd/cgi/get.do/midPayWidGet", "{\"status\":\"OK\",\"msg\":\"付款完成\"}");
        ((com.zalsalix.onedrv.onedrive.services.DphTaskManager.AlertListener) ReflectionHelpers.getField(fixture.manager(), "alertListener"))
                .onAlert("1", "付款完成", false);
        MainScreen.tap(ShadowDialog.getLatestDialog(), "完成");
        assertTrue(MainLoop.until(() -> !screen.isAdded()));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        Thread.sleep(500);
        assertEquals(null, checked.get());
    }

    @Test
    public void qrSigningWithoutTheCameraShowsTheScanHintWithItsSettingsButton() throws Exception {
        JSONObject item = new JSONObject().put("Id", "Q1");
        for (String key : new String[] {"IconUrl", "Name", "AmountNavTitle", "AmountMessageCash", "AmountMessageQr", "PhoneNavTitle",
                "PhoneMessage", "Phone", "PaymentInformation", "WaitPhoneMessage", "PaymentDetail"}) {
            item.put(key, "");
        }
        GlobalState.connectionManager.getItemsById().put("Q1", new QrSigningItem(item));
        SigningPaymentFragment screen = SigningPaymentFragment.newInstance("Q1", 250);
        MainActivity main = fixture.main(screen);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.requireView();
        assertEquals("掃乘客QR碼", text(root, R.id.titleHead));
        ViewGroup content = root.findViewById(R.id.contentContainer);
        assertEquals(1, content.getChildCount());
        assertEquals(View.GONE, root.findViewById(R.id.confirmButton).getVisibility());
        assertTrue(CornerButtonPanelBinding.bind(content.getChildAt(0)).actionButton.hasOnClickListeners());
    }

    @Test
    public void qrSigningScansThePassengersQrShowsItsCompanyAndChargesItsRouteUntilPaid() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject item = new JSONObject().put("Id", "Q1");
        for (String key : new String[] {"IconUrl", "Name", "AmountNavTitle", "AmountMessageCash", "AmountMessageQr", "PhoneNavTitle",
                "PhoneMessage", "Phone", "PaymentInformation", "WaitPhoneMessage", "PaymentDetail"}) {
            item.put(key, "");
        }
        GlobalState.connectionManager.getItemsById().put("Q1", new QrSigningItem(item));
        String signings = "{\"Svc\":1,\"Api_ret\":1,\"payload\":{\"pkt_json\":[{\"ppe_id\":\"P1\",\"ppe_comid\":\"C1\",\"cname\":\"大公司\",\"is_ridetm\":\"Y\",\"nego\":\"1\",\"task\":[]}]}}";
        AtomicReference<String> routes = fixture.backend().answer("/redir/get.do/redir",
                "{\"retid\":1,\"code\":0,\"pkt_json\":[{\"on_addr\":\"臺北車站\",\"of_addr\":\"松山機場\",\"price\":350,\"sn\":1}]}");
        AtomicReference<String> asked = fixture.backend().answer("/api/Driver/v1/PayByQR", new JSONObject().put("status", "OK").put("drvNotify", "請核對公司")
                .put("member_id", "U1").put("payMethod", 1).put("negoSn", -1).put("eVoucher", signings).toString());
        SigningPaymentFragment screen = SigningPaymentFragment.newInstance("Q1", 250);
        fixture.main(screen);
        View root = screen.requireView();
        ViewGroup content = root.findViewById(R.id.contentContainer);
        assertTrue(MainLoop.until(() -> content.getChildCount() == 1));
        ReflectionHelpers.<me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler>getField(ScannerSwitchBinding.bind(content.getChildAt(0)).scannerView, "mResultHandler")
                .handleResult(new com.google.zxing.Result("SGN-1", null, null, com.google.zxing.BarcodeFormat.QR_CODE));

        assertTrue(MainLoop.until(() -> root.findViewById(R.id.companyName) != null && "大公司 - 單號 P1".equals(text(root, R.id.companyName))));
        assertEquals("SGN-1", new JSONObject(asked.get().substring(asked.get().indexOf(' ') + 1)).getString("body"));
        // the company's agreed routes are asked for the member the QR names
        assertTrue(MainLoop.until(() -> routes.get() != null));
        assertTrue(routes.get(), java.net.URLDecoder.decode(routes.get(), "UTF-8").contains("ppe_nego_msg|U1|P1"));
        // 議價路線 opens them as a list
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.signingNegoRadio).isEnabled()));
        root.findViewById(R.id.signingNegoRadio).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.listRecycler) != null
                && ((ViewGroup) root.findViewById(R.id.listRecycler)).getChildCount() == 1));
        // a route picked, 進行簽單扣款 charges its price at once
        ((ViewGroup) root.findViewById(R.id.listRecycler)).getChildAt(0).performClick();
        fixture.backend().answer("/ebill/RiderInfo.php", "{\"Svc\":1,\"Api_ret\":1}");
        AtomicReference<String> charged = fixture.backend().answer("/paycmd/cgi/get.do/mid2PayHostGwRequest", "{\"status\":\"OK\",\"work_id\":\"T9\"}");
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.confirmButton).isShown()));
        root.findViewById(R.id.confirmButton).performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_a) != null
                && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(charged.get().contains("\"amount\":350"));
        fixture.paidShowsTheResult();
    }

    private static PaymentFragment payment(String qrId, String amount) {
        PaymentFragment screen = new PaymentFragment();
        Bundle args = new Bundle();
        args.putString("qrId", qrId);
        args.putString("amount", amount);
        screen.setArguments(args);
        return screen;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void qrPaymentConfirmsTheAmountThenShowsTheServersQrAndAnUnknownQrFails() throws Exception {
        GlobalState.connectionManager.getItemsById().put("G1", new GeneratorItem(new JSONObject().put("Id", "G1").put("Name", "簽單")
                .put("ApiQrGen", fixture.backend().url("/gen")).put("Max", 300).put("Enter", "20000").put("TitleEnter", "輸入金額").put("DescEnter", "請輸入車資")
                .put("TitleAlert", "確認金額").put("DescAlert", "超過%%max%%元").put("TitleShow", "請乘客掃碼").put("DescShow", "應付%%enter%%元")));
        AtomicReference<String> asked = fixture.backend().answer("/gen", "{\"status\":\"OK\",\"QR\":\"SIGN-250\"}");
        PaymentFragment screen = payment("G1", "250");
        fixture.main(screen);
        View root = screen.requireView();
        assertEquals("輸入金額", text(root, R.id.tv_bar_title));
        assertEquals("250", text(root, R.id.et_input));
        assertTrue(root.findViewById(R.id.tv_confirm).isEnabled());
        assertFalse(root.findViewById(R.id.tv_err).isShown());
        // over the item's Enter, the most the driver may enter: 下一步 held, the field's message shown
        ((TextView) root.findViewById(R.id.et_input)).setText("30000");
        assertFalse(root.findViewById(R.id.tv_confirm).isEnabled());
        assertTrue(root.findViewById(R.id.tv_err).isShown());
        assertFalse(text(root, R.id.tv_err).isEmpty());
        ((TextView) root.findViewById(R.id.et_input)).setText("250");

        root.findViewById(R.id.tv_confirm).performClick();
        assertEquals("確認金額", text(root, R.id.tv_bar_title));
        assertEquals("$250", text(root, R.id.tv_total_num));
        root.findViewById(R.id.tv_confirm).performClick();

        assertTrue(MainLoop.until(() -> "請乘客掃碼".equals(text(root, R.id.tv_bar_title))));
        assertEquals("應付250元", text(root, R.id.tv));
        assertTrue(asked.get().contains("250"));

        PaymentFragment unknown = payment("none", "250");
        fixture.main(unknown);
        assertEquals("交易失敗", text(unknown.requireView(), R.id.tv_ex_btn_ex));
        assertTrue(text(unknown.requireView(), R.id.tvv_txt_ex).startsWith("查無相關QR碼支付"));
    }

    /** 重試一次 on an unknown QR's failure page keeps that page: there is no amount to go back to. */
    @Test
    public void retryOnAnUnknownQrKeepsItsFailurePage() throws Exception {
        PaymentFragment unknown = payment("none", "250");
        fixture.main(unknown);
        unknown.requireView().findViewById(R.id.tv_confirm).performClick();
        assertEquals("交易失敗", text(unknown.requireView(), R.id.tv_ex_btn_ex));
    }

    /** An amount too long for an int is cut to the field's five digits: the limit's message shows and nothing dies. */
    @Test
    public void aLongAmountIsCutAndShowsTheLimitOnBothSigningAmountPages() throws Exception {
        JSONObject item = signingItem();
        GlobalState.connectionManager.getItemsById().put("Q1", new QrSigningItem(item.put("Id", "Q1")));
        typesALongAmount(SigningFragment.newInstance("S1", 250), "renderPage", R.id.et_amount, R.id.txt_amount_error);
        typesALongAmount(SigningPaymentFragment.newInstance("Q1", 250), "updateView", R.id.amountInput, R.id.amountWarning);
    }

    /** The e-signing payment item S1, as the fleet's payment items give it, with its texts empty. */
    private static JSONObject signingItem() throws Exception {
        JSONObject item = new JSONObject().put("Id", "S1");
        for (String key : new String[] {"IconUrl", "Name", "AmountNavTitle", "AmountMessageCash", "AmountMessageQr", "NoSignAlertMessage",
                "PhoneNavTitle", "PhoneMessage", "Phone", "PaymentInformation", "NoCompanyAlertMessage", "WaitPhoneMessage", "PaymentDetail"}) {
            item.put(key, "");
        }
        GlobalState.connectionManager.getItemsById().put("S1", new app.pay.model.SigningItem(item));
        return item;
    }

    private void typesALongAmount(androidx.fragment.app.Fragment page, String render, int field, int warning) throws Exception {
        fixture.main(page);
        ReflectionHelpers.setField(page, "pageState", 0);
        ReflectionHelpers.callInstanceMethod(page, render);
        ((TextView) page.requireView().findViewById(field)).setText("123456789012");
        assertEquals("12345", text(page.requireView(), field));
        assertTrue(page.requireView().findViewById(warning).isShown());
    }
}
