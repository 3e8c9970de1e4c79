package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.ButtonRowBinding2;
import app.binding.ContentListBinding;
import app.binding.ScrollImageBinding;
import app.binding.SegmentedFormBinding;
import app.log.VoucherInfo;
import app.net2.PrefsHelper;
import app.order.OrderInfo;
import app.pay.model.GeneratorItem;
import app.pay.model.PaperItem;
import app.state.GlobalState;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.ScreenFixture;
import testsupport.ScreenHost;

/**
 * The voucher help pages (e-voucher QR and paper voucher), the offset QR / paper-offset page and
 * the driver's QR list: what each shows for its item and arguments, what it asks the server and
 * where it leads.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentVoucherScreensTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private GeneratorItem generator(String id, String extra) throws Exception {
        JSONObject json = new JSONObject(extra).put("Id", id).put("Name", id).put("ApiQrGen", fixture.backend().url("/gen"));
        GeneratorItem item = new GeneratorItem(json);
        GlobalState.connectionManager.getItemsById().put(id, item);
        return item;
    }

    private static Bundle amounts(String... keyValues) {
        Bundle args = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) args.putInt(keyValues[i], Integer.parseInt(keyValues[i + 1]));
        return args;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** The text of the QR code an image view shows. */
    private static String qr(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    /** Title and message of the dialog showing last, or null. */
    private static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : text(dialog.findViewById(R.id.title)) + ":" + text(dialog.findViewById(R.id.message));
    }

    @Test
    public void eVoucherHelpShowsTheServersQrForTheMeterFareAndGoesOnToOrderStatus() throws Exception {
        GlobalState.activeWorkId = "W9";
        generator("voucherqr", "{\"DescShow\":\"請乘客掃碼簽單\"}");
        AtomicReference<String> asked = fixture.backend().answer("/gen", "{\"status\":\"OK\",\"QR\":\"EVOUCHER-400\"}");
        DphPaymentEVoucherHelpFragment help = new DphPaymentEVoucherHelpFragment();
        ScreenHost host = new ScreenHost(help, amounts("voucherAmt", "400", "calcAmt", "350"),
                R.id.action_dphPaymentEVoucherHelpFragment_to_nav_order_status);
        ScrollImageBinding views = ScrollImageBinding.bind(help.requireView());
        assertEquals("電子簽單幫助", text(views.header.titleText));
        assertEquals("跳錶價: 400", text(views.tip));
        assertEquals("請乘客掃碼簽單", text(views.text));
        assertTrue(MainLoop.until(() -> views.bodyImg.getDrawable() != null));
        assertEquals("EVOUCHER-400", qr(views.bodyImg));
        assertTrue(asked.get().contains("\"old\":\"400\"") && asked.get().contains("\"dphwid\":\"W9\""));

        views.header.actionButton.performClick();
        assertEquals(R.id.action_dphPaymentEVoucherHelpFragment_to_nav_order_status, host.at());
        assertEquals(350, host.args().getInt("calcAmt"));

        fixture.backend().answer("/gen", "{\"status\":\"ERR\",\"RtMessage\":\"簽單停用\"}");
        new ScreenHost(new DphPaymentEVoucherHelpFragment(), amounts("voucherAmt", "400"));
        assertTrue(MainLoop.until(() -> "錯誤:".equals(dialog())));
    }

    @Test
    public void paperVoucherHelpShowsTheMeterOrFixedFareWithItsHtmlAndLeadsBack() throws Exception {
        GlobalState.voucherInfo = new VoucherInfo(new JSONObject().put("paperVoucher_Meter_Html", "<b>跳錶請填紙本簽單</b>")
                .put("paperVoucher_Fix_Html", "<b>定額請填紙本簽單</b>"));
        DphPaymentPaperVoucherHelpFragment meter = new DphPaymentPaperVoucherHelpFragment();
        ScreenHost host = new ScreenHost(meter, amounts("voucherAmt", "400"),
                R.id.action_nav_dph_payment_paper_voucher_help_to_nav_dph_payment_paper_voucher);
        ButtonRowBinding2 views = ButtonRowBinding2.bind(meter.requireView());
        assertEquals("乘客改用紙本簽單", text(views.includedBar.titleText));
        assertEquals("跳錶價: 400", text(views.hintText));
        assertEquals("跳錶請填紙本簽單", text(views.subtitleText));
        assertEquals(View.GONE, views.secondaryButton.getVisibility());
        views.includedBar.actionButton.performClick();
        assertEquals(R.id.action_nav_dph_payment_paper_voucher_help_to_nav_dph_payment_paper_voucher, host.at());
        assertEquals(400, host.args().getInt("voucherAmt"));

        OrderInfo fixed = new OrderInfo();
        fixed.isFixFare = true;
        fixed.isApp = true;
        fixed.fare = 500;
        GlobalState.notifyManager.setTripId("T1");
        GlobalState.notifyManager.setFare("T1", fixed);
        DphPaymentPaperVoucherHelpFragment fix = new DphPaymentPaperVoucherHelpFragment();
        new ScreenHost(fix, amounts("voucherAmt", "400"));
        assertEquals("原價: 500", text(ButtonRowBinding2.bind(fix.requireView()).hintText));
        assertEquals("定額請填紙本簽單", text(ButtonRowBinding2.bind(fix.requireView()).subtitleText));
    }

    @Test
    public void offsetQrShowsTheAmountOverTheMaxThenTheLongWaitAndAFailureWayOut() throws Exception {
        generator("O1", "{\"TitleShow\":\"好孕抵用\",\"Max\":300,\"DescShow\":\"抵用%%max%%元，另收%%enter%%-%%max%%元（共%%enter%%元）\","
                + "\"LongWaitMsg\":\"請稍候\",\"PayShowRedUp\":\"請出示\"}");
        AtomicReference<String> asked = fixture.backend().answer("/gen", "{\"status\":\"OK\",\"QR\":\"OFFSET-350\"}");
        Bundle args = amounts("offsetAmt", "350");
        args.putString("offsetId", "O1");
        DphPaymentOffsetQrShowFragment offset = new DphPaymentOffsetQrShowFragment();
        ScreenHost host = new ScreenHost(offset, args, R.id.action_qrCodeShowFragment_back, R.id.action_qrCodeShowFragment_to_expenseApplyFragment);
        SegmentedFormBinding views = SegmentedFormBinding.bind(offset.requireView());
        assertEquals("好孕抵用", text(views.includedBar.titleText));
        assertEquals("請出示", text(views.hintText));
        assertEquals("抵用300元，另收50元（共350元）", text(views.titleText));
        assertEquals(View.GONE, views.submitButton.getVisibility());
        assertTrue(MainLoop.until(() -> views.iconImage.getDrawable() != null));
        assertEquals("OFFSET-350", qr(views.iconImage));
        assertTrue(asked.get().contains("350"));

        assertEquals(View.GONE, views.footerText.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(View.VISIBLE, views.footerText.getVisibility());
        assertEquals("請稍候", text(views.footerText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(48));
        assertEquals("折抵未成功", text(views.submitButton));
        views.submitButton.performClick();
        assertEquals(R.id.action_qrCodeShowFragment_to_expenseApplyFragment, host.at());
        assertTrue(host.args().getBoolean("offsetSkip"));
    }

    @Test
    public void paperOffsetHidesTheQrAndPassesTheAmountCappedAtItsMax() throws Exception {
        JSONObject json = new JSONObject().put("Id", "P1").put("Name", "紙本").put("Max", 300).put("IconUrl", "").put("discountUrl", "")
                .put("TitleShow", "紙本抵用").put("DescShow", "抵用%%max%%元，另收%%enter%%-%%max%%元");
        for (String key : new String[] {"TitleEnter", "DescEnter", "TitleAlert", "DescAlert"}) json.put(key, "");
        GlobalState.connectionManager.getItemsById().put("P1", new PaperItem(json));
        Bundle args = amounts("offsetAmt", "350");
        args.putString("offsetId", "P1");
        DphPaymentOffsetQrShowFragment paper = new DphPaymentOffsetQrShowFragment();
        ScreenHost host = new ScreenHost(paper, args, R.id.action_qrCodeShowFragment_to_expenseApplyFragment);
        SegmentedFormBinding views = SegmentedFormBinding.bind(paper.requireView());
        assertEquals("紙本抵用", text(views.includedBar.titleText));
        assertEquals("抵用300元，另收50元", text(views.titleText));
        assertEquals(View.GONE, views.iconImage.getVisibility());

        views.submitButton.performClick();
        assertEquals(R.id.action_qrCodeShowFragment_to_expenseApplyFragment, host.at());
        assertEquals(300, host.args().getInt("paperOffsetAmt"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone tall enough for the QR and the list below it
    public void qrListShowsTheDriversQrForTheFareAndEachItemsQrOnATap() throws Exception {
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "qrUrl", "https://pay.example/?m=%%mvpn%%&a=%%enter%%");
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "showTitle", "多種支付選擇");
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "ver2_amountText", "車資 %%amount%% 元");
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "ver2_qrTitle", "請乘客掃碼付款");
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.cashPayInfoPrefs, "ver2_qrList", new JSONArray().put("Q1").put("gone").toString());
        generator("Q1", "{}");
        AtomicReference<String> asked = fixture.backend().answer("/gen", "{\"status\":\"ERR\",\"RtMessage\":\"街口停用\"}");
        DphPaymentQrList list = new DphPaymentQrList();
        // In MainActivity, where the meter service the list's adapter binds is bound.
        MainActivity main = fixture.main(new Fragment());
        GlobalState.driverMvpn = "123456";
        ScreenHost host = new ScreenHost(main, list, amounts("amount", "250"), R.id.nav_dph_payment_qr_pay);
        ContentListBinding views = ContentListBinding.bind(list.requireView());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("請乘客掃碼付款", text(views.titleText));
        assertEquals("車資 250 元", text(views.subtitleText));
        assertEquals("多種支付選擇", text(views.footer.textOne));
        assertEquals("https://pay.example/?m=123456&a=250", qr(views.avatar));

        RecyclerView grid = views.list;
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container_layout).performClick();
        assertTrue(MainLoop.until(() -> "錯誤訊息:街口停用".equals(dialog())));
        assertTrue(asked.get().contains("250"));

        views.footer.actionButton.performClick();
        assertEquals(R.id.nav_dph_payment_qr_pay, host.at());
        assertEquals(250, host.args().getInt("amount"));
    }
}
