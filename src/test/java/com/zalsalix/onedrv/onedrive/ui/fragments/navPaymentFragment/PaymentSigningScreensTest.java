package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.binding.ScannerSwitchBinding;
import app.pay.model.QrSigningItem;
import app.pay.model.SigningItem;
import app.state.GlobalState;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.atomic.AtomicReference;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainLoop;
import testsupport.ScreenFixture;
import testsupport.ScreenHost;

/**
 * The e-signing payment screens inside MainActivity: the QR signing screen scans the passenger's
 * QR and asks the server for its signings; the phone signing screen asks for the passenger's
 * bound phone and then for the companies that phone may sign for.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentSigningScreensTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static final String SIGNINGS = "{\"Svc\":1,\"Api_ret\":1,\"payload\":{\"pkt_json\":[{\"ppe_id\":\"\",\"ppe_comid\":\"C0\",\"cname\":\"無單公司\","
            + "\"is_ridetm\":\"Y\"},{\"ppe_id\":\"P1\",\"ppe_comid\":\"C1\",\"cname\":\"大公司\",\"is_ridetm\":\"Y\",\"nego\":\"0\",\"task\":[]}]}}";

    private static JSONObject item(String id, String... keyValues) throws Exception {
        JSONObject json = new JSONObject().put("Id", id);
        for (String key : new String[] {"IconUrl", "Name", "AmountNavTitle", "AmountMessageCash", "AmountMessageQr", "PhoneNavTitle", "PhoneMessage",
                "Phone", "PaymentInformation", "WaitPhoneMessage", "PaymentDetail", "NoSignAlertMessage", "NoCompanyAlertMessage"}) {
            json.put(key, "");
        }
        for (int i = 0; i < keyValues.length; i += 2) json.put(keyValues[i], keyValues[i + 1]);
        return json;
    }

    private static Bundle args(String qrId, int voucherAmt) {
        Bundle args = new Bundle();
        args.putString("qrId", qrId);
        args.putInt("voucherAmt", voucherAmt);
        return args;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Title and message of the dialog showing last, or null. */
    private static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : text(dialog.getWindow().getDecorView(), R.id.title) + ":"
                + text(dialog.getWindow().getDecorView(), R.id.message);
    }

    /** Taps the button with this label on the dialog showing last. */
    private static void press(String label) {
        ViewGroup actions = ShadowDialog.getLatestDialog().findViewById(R.id.vertical_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View action = actions.getChildAt(i);
            if (action instanceof TextView && label.equals(((TextView) action).getText().toString())) action.performClick();
        }
    }

    /** Hands the scanner page's camera a read QR code, as the camera preview would. */
    private static void scan(View root, String text) {
        ZXingScannerView scanner = ScannerSwitchBinding.bind(((ViewGroup) root.findViewById(R.id.contentContainer)).getChildAt(0)).scannerView;
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(scanner, "mResultHandler");
        handler.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    @Test
    public void qrSigningScansThePassengersQrShowsItsFirstUsableSigningOrReturnsToTheScanner() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GlobalState.connectionManager.getItemsById().put("qrSign", new QrSigningItem(item("qrSign", "PhoneMessage", "請掃乘客手機上的QR碼")));
        AtomicReference<String> asked = fixture.backend().answer("/api/Driver/v1/PayByQR", new JSONObject().put("status", "OK").put("drvNotify", "<b>請核對公司</b>")
                .put("member_id", "U1").put("payMethod", 1).put("negoSn", -1).put("eVoucher", SIGNINGS.replace("\"nego\":\"0\"", "\"nego\":\"1\"")).toString());
        AtomicReference<String> routes = fixture.backend().answer("/redir/get.do/redir", "{\"retid\":1,\"code\":0,\"pkt_json\":[]}");
        DphPaymentScanQrSigningFragment scan = new DphPaymentScanQrSigningFragment();
        MainActivity main = fixture.main(new Fragment());
        GlobalState.driverMid = "M7";
        ScreenHost host = new ScreenHost(main, scan, args("qrSign", 400), R.id.signingPageFragment2, R.id.navPaymentFragment2);
        View root = scan.requireView();
        MainLoop.until(() -> true);
        assertEquals("掃乘客QR碼", text(root, R.id.titleView));
        ScannerSwitchBinding scanner = ScannerSwitchBinding.bind(((ViewGroup) root.findViewById(R.id.contentContainer)).getChildAt(0));
        assertEquals("請掃乘客手機上的QR碼", scanner.statusText.getText().toString());

        scan(root, "QR-BODY");
        assertTrue(MainLoop.until(() -> "手機門號使用電子簽單".equals(text(root, R.id.titleView))));
        assertEquals("大公司 - 單號 P1", text(root, R.id.companyNameView));
        assertEquals("請核對公司", text(root, R.id.noteView));
        assertEquals("進行簽單扣款", text(root, R.id.confirmButton));
        root.findViewById(R.id.companyNameView).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.mainListView) != null && ((ViewGroup) root.findViewById(R.id.mainListView)).getChildCount() == 2));
        assertNotNull(((ImageView) ((ViewGroup) root.findViewById(R.id.mainListView)).getChildAt(1).findViewById(R.id.checkIconView)).getDrawable());
        root.findViewById(R.id.actionButton).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.confirmButton) != null && root.findViewById(R.id.confirmButton).isShown()));
        JSONObject sent = new JSONObject(asked.get().substring(asked.get().indexOf(' ') + 1));
        assertEquals("QR-BODY", sent.getString("body"));
        assertEquals("M7", sent.getString("mid"));
        assertTrue(MainLoop.until(() -> routes.get() != null));
        assertTrue(routes.get(), java.net.URLDecoder.decode(routes.get(), "UTF-8").contains("ppe_nego_msg|U1|P1"));

        fixture.backend().answer("/ebill/RiderInfo.php", "{\"Svc\":1,\"Api_ret\":1}");
        AtomicReference<String> paid = fixture.backend().answer("/paycmd/cgi/get.do/mid2PayHostGwRequest", "{\"status\":\"OK\",\"work_id\":\"T9\"}");
        root.findViewById(R.id.confirmButton).performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_b) != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("大公司", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text_b));
        assertEquals("400", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text_a));
        assertTrue(paid.get().contains("\"amount\":400") && paid.get().contains("\"member_id\":\"U1\""));
        fixture.paidShowsTheResult();

        fixture.backend().answer("/api/Driver/v1/PayByQR", "{\"status\":\"ERR\",\"errorCode\":-1,\"errorMsg\":\"QR過期\"}");
        root.findViewById(R.id.actionButton).performClick();
        MainLoop.until(() -> true);
        scan(root, "QR-OLD");
        assertTrue(MainLoop.until(() -> "錯誤提示:後台無法取得資料".equals(dialog())));
        press("確定");
        assertTrue(MainLoop.until(() -> "掃乘客QR碼".equals(text(root, R.id.titleView))));

        root.findViewById(R.id.actionButton).performClick();
        assertEquals(R.id.navPaymentFragment2, host.at());
    }

    @Test
    public void phoneSigningAsksForTheBoundPhoneThenItsCompaniesShowsThePaymentItWaitsForOrGoesBackWhenRefused() throws Exception {
        GlobalState.activeWorkId = "W9";
        GlobalState.connectionManager.getItemsById().put("sign", new SigningItem(item("sign", "Phone", "02-1234",
                "PhoneMessage", "請乘客撥打 %%phone%% 授權，車資 %%amount%% 元", "PaymentInformation", "%%company%% / %%phone%% / %%amount%%")));
        AtomicReference<String> askedPhone = fixture.backend().answer("/paycmd/cgi/get.do/mvpnGetPhpone", "{\"status\":\"OK\",\"phone\":\"0912345678\"}");
        AtomicReference<String> askedCompanies = fixture.backend().answer("/ebill/ppe_exec_sp.php", SIGNINGS);
        DphPaymentSigningFragment signing = new DphPaymentSigningFragment();
        MainActivity main = fixture.main(new Fragment());
        new ScreenHost(main, signing, args("sign", 400));
        View root = signing.requireView();
        assertEquals("企業乘客手機號授權畫面", text(root, R.id.payment_title));
        assertEquals("返回", text(root, R.id.bg_pop_text_country));
        assertEquals("請乘客撥打 02-1234 授權，車資 400 元", text(root, R.id.qrString));
        assertTrue(MainLoop.until(() -> dialog() != null && dialog().startsWith("請確認乘客門號:叫車後4碼5678，")));
        assertTrue(askedPhone.get().contains("\"work_id\":\"W9\""));

        press("確認乘客手機號用簽單");
        assertTrue(MainLoop.until(() -> "手機門號使用電子簽單".equals(text(root, R.id.payment_title))));
        assertEquals("大公司 - 單號 P1", text(root, R.id.signing));
        assertTrue(askedCompanies.get().contains("\"tel\":\"0912345678\""));
        root.findViewById(R.id.signing).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.signing_list) != null && ((ViewGroup) root.findViewById(R.id.signing_list)).getChildCount() == 2));
        assertNotNull(((ImageView) ((ViewGroup) root.findViewById(R.id.signing_list)).getChildAt(1).findViewById(R.id.checkbox)).getDrawable());
        root.findViewById(R.id.bg_pop_text_country).performClick();

        fixture.backend().answer("/paycmd/cgi/get.do/mid2PayHostGwRequest", "{\"status\":\"OK\",\"work_id\":\"T9\"}");
        root.findViewById(R.id.confirm).performClick();
        assertTrue(MainLoop.until(() -> root.findViewById(R.id.amountIntEdit) != null && root.findViewById(R.id.amountIntEdit).isShown()));
        ((TextView) root.findViewById(R.id.amountIntEdit)).setText("250");
        root.findViewById(R.id.confirm).performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.load_market) != null && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.load_market).isShown());
        assertEquals("大公司 / 0912345678 / 250", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.load_market));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((View) ShadowDialog.getLatestDialog().findViewById(R.id.load_market).getParent()).getLayoutParams().height);
        fixture.paidShowsTheResult();

        fixture.backend().answer("/paycmd/cgi/get.do/mvpnGetPhpone", "{\"status\":\"ERR\"}");
        ShadowDialog.reset();
        DphPaymentSigningFragment refused = new DphPaymentSigningFragment();
        ScreenHost host = new ScreenHost(main, refused, args("sign", 400), R.id.paymentFragment);
        assertTrue(MainLoop.until(() -> "錯誤:授權未成功".equals(dialog())));
        press("確定");
        assertEquals(R.id.paymentFragment, host.at());
        assertEquals(400, host.args().getInt("voucherAmt"));
    }
}
