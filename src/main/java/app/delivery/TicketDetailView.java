/*
 * Presents one ticket's detail screen and runs its barcode lookup. The constructor inflates
 * TicketDetailBinding, bindData copies the call, pick, dest and notice sections of the JSON into
 * string fields, and bindViews styles the views from those fields and wires clicks for dialing,
 * addresses and the barcode button. A barcode click checks the camera permission and opens a ZXing
 * scanner dialog. The scanned text is sent to BarCodeService on a new thread; a failure is shown
 * in a dialog, and a success passes its stGroup to the listener inherited from BaseController.
 * Both results are posted back to the main looper. The host must forward permission results
 * through onRequestPermissionsResult.
 */
package app.delivery;

import app.binding.TicketDetailBinding;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.dialog.ConfirmDialog;
import app.dialog.MessageDialogs;

import com.zalsalix.onedrv.onedrive.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import app.net2.NavigationHelper;
import app.net2.Result;
import app.net2.ResourceUtils;

/**
 * 車單詳情畫面呈現類別（非 Activity）。
 *
 * <p>負責將車單 JSON 資料綁定至 UI 元件，
 * 包含叫貨、取貨、送貨及備註等區塊。</p>
 *
 * <p>提供以下功能：</p>
 * <ul>
 *   <li>撥打電話（點擊電話號碼）</li>
 *   <li>點擊地址交由 NavigationHelper 處理</li>
 *   <li>以 ZXing 掃描條碼並向伺服器查詢</li>
 *   <li>將查詢結果通知監聽者</li>
 * </ul>
 */


public class TicketDetailView extends BaseController implements ActivityResultListener {

    private final TicketDetailBinding binding;
    private final Context context;

    private String wid;
    private String callTitle;
    private String createDate;
    private String customerCode;
    private String stationName;
    private String callAddress;
    private String callPhone;
    private String callCellphone;
    private String callNotice;
    private String pickTitle;
    private String pickAddress;
    private String reservationDate;
    private String pickPhone;
    private String pickCellphone;
    private String pickNotice;
    private String destTitle;
    private String deliverAddress;
    private String deliverPhone;
    private String deliverCellphone;
    private String destNotice;
    private String memoTitle;
    private String stationGroup;
    private String memo;
    private String memoText;
    private boolean showDetailBarcode;

    /**
     * 初始化車單詳情畫面。
     *
     * @param context 頁面 Context（通常為 Activity）
     * @param ticket  車單 JSON 資料
     */
    public TicketDetailView(Context context, JSONObject ticket) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.binding = TicketDetailBinding.inflate(inflater, null, false);
        // bindData must run before bindViews, which reads only the fields bindData fills.
        this.bindData(ticket);
        this.bindViews();
    }

    // ====== 資料綁定相關方法 ======

    /**
     * 解析車單 JSONObject，填入各欄位變數。
     * 缺少的區塊以空的 JSONObject 代替。
     */
    private void bindData(JSONObject ticket) {
        // optJSONObject gives null when a section is absent or is not an object. Those nulls are
        // replaced below by empty objects, so every optString call returns an empty string instead
        // of failing, and no string field is left null. The view helpers rely on that, since they
        // call isEmpty on the text.
        JSONObject callInfo = ticket.optJSONObject("call");
        JSONObject pickInfo = ticket.optJSONObject("pick");
        JSONObject destInfo = ticket.optJSONObject("dest");
        JSONObject memoInfo = ticket.optJSONObject("notice");

        wid = ticket.optString("wid");
        stationName = ticket.optString("stName");
        createDate = ticket.optString("create_date");
        stationGroup = ticket.optString("stGroup");
        // A missing flag reads as false, and the barcode button then keeps the visibility given by
        // the layout.
        showDetailBarcode = ticket.optBoolean("showDetailBarcode");

        callInfo = callInfo != null ? callInfo : new JSONObject();
        callTitle = callInfo.optString("title");
        customerCode = callInfo.optString("customer_code");
        callPhone = callInfo.optString("call_phone");
        callCellphone = callInfo.optString("call_cellphone");
        callAddress = callInfo.optString("call_address");
        callNotice = callInfo.optString("short_content");

        pickInfo = pickInfo != null ? pickInfo : new JSONObject();
        pickTitle = pickInfo.optString("title");
        pickPhone = pickInfo.optString("pickup_phone");
        pickCellphone = pickInfo.optString("pickup_cellphone");
        pickAddress = pickInfo.optString("pickup_address");
        pickNotice = pickInfo.optString("short_content");
        reservationDate = pickInfo.optString("reservation_date");


        destInfo = destInfo != null ? destInfo : new JSONObject();
        destTitle = destInfo.optString("title");
        deliverPhone = destInfo.optString("deliver_phone");
        deliverCellphone = destInfo.optString("deliver_cellphone");
        deliverAddress = destInfo.optString("deliver_address");
        destNotice = destInfo.optString("short_content");

        memoInfo = memoInfo != null ? memoInfo : new JSONObject();
        memoTitle = memoInfo.optString("title");

        this.memo = memoInfo.optString("memo");
        // memoText holds the same string as memo and is what getMemo returns.
        this.memoText = memo;
    }

    // ====== UI 元件設定相關方法 ======

    /** 在背景執行緒查詢條碼，避免在 UI 執行緒上請求 API。 */
    private void startRequest (String barCode) {
        // Each scan starts a fresh thread. requestDetail blocks on the network there, and its
        // results are posted back to the main looper.
        new Thread(() -> {
            this.requestDetail(barCode);
        }).start();
    }

    /** 設定條碼按鈕的顯示與點擊事件。 */
    private void bindBarcodeButton(View barcodeButton) {
        // When the flag is false nothing is changed, so the button gets neither a click handler
        // nor a forced visibility.
        if (showDetailBarcode) {
            barcodeButton.setVisibility(View.VISIBLE);
            barcodeButton.setOnClickListener(this::onBarcodeClick);
        }
    }

    /**
     * 設定帶圖示與顏色的文字樣式，空字串時隱藏。
     *
     * @param view    目標 TextView
     * @param address 顯示文字
     * @param iconRes 左側圖示資源 ID（0 表示不顯示）
     * @param color   文字顏色（空字串表示使用預設色）
     */
    private void setClickableStyledText(TextView view, String address, int iconRes, String color) {
        // An empty text hides the view, and nothing here makes it visible again; that holds
        // because each view is bound once. The color must be empty or in a form Color.parseColor
        // accepts, such as #007AFF, or parsing throws.
        view.setText(address);
        if (address.isEmpty()) view.setVisibility(View.GONE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        if(iconRes != 0) {
            view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            view.setCompoundDrawablePadding(10);
        }
        if(!color.isEmpty()) view.setTextColor(Color.parseColor(color));
    }

    /** 設定地址文字樣式，點擊時交由 NavigationHelper 處理。 */
    private void setClickableText(TextView view, String address, int iconRes, String color) {
        setClickableStyledText(view, address, iconRes, color);
        // A click passes the captured address to onCopyClick, which hands it to NavigationHelper.
        // The listener is set even when the view is hidden for an empty address.
        view.setOnClickListener(v -> this.onCopyClick(address, v));
    }

    /**
     * 設定一般文字顯示（無圖示、小字）。
     *
     * @param view 目標 TextView
     * @param text 顯示文字
     */
    private void setSmallText(TextView view, String text) {
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    }

    /**
     * 設定聯絡資訊橫列：圖示、室內電話、手機。
     *
     * @param contactIcon   聯絡圖示 TextView
     * @param phoneView     室內電話 TextView
     * @param cellphoneView 手機 TextView
     * @param phone         室內電話號碼
     * @param cellphone     手機號碼
     */
    private void bindContactRow(TextView contactIcon, TextView phoneView, TextView cellphoneView, String phone, String cellphone) {

        // All three views start hidden, and then only the parts with a number are shown. For
        // example, with an empty phone and a non-empty cellphone, the icon and the cellphone view
        // appear and the phone view stays gone.
        contactIcon.setVisibility(View.GONE);
        phoneView.setVisibility(View.GONE);
        cellphoneView.setVisibility(View.GONE);

        // The icon shows when at least one number is present. "".equals would also treat a null
        // number as present, but bindData never leaves these fields null.
        if(!"".equals(phone) || !"".equals(cellphone)) {
            contactIcon.setVisibility(View.VISIBLE);
            contactIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon, 0, 0, 0);
        }


        if (!"".equals(phone)) {
            phoneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            phoneView.setVisibility(View.VISIBLE);
            phoneView.setText(phone);
            phoneView.setTextColor(Color.parseColor("#007AFF"));
            // The landline dials through onDialClick and the cellphone through
            // onDialSecondaryClick; both open ACTION_DIAL with a tel: URI of the number.
            phoneView.setOnClickListener(v -> this.onDialClick(phone, v));
        }

         if(!"".equals(cellphone)) {
             cellphoneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
             cellphoneView.setVisibility(View.VISIBLE);
             cellphoneView.setText(cellphone);
             cellphoneView.setTextColor(Color.parseColor("#007AFF"));
             cellphoneView.setOnClickListener(v -> this.onDialSecondaryClick(cellphone, v));
        }
    }

    /** 設定備註文字，空字串時隱藏。 */
    private void setNoteText(TextView view,String note) {
        view.setText(note);
        // Unlike setSmallText, which is used for the memo, this hides the view when the note is
        // empty.
        if (note.isEmpty()) view.setVisibility(View.GONE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    }

    /** 設定粗體文字樣式。 */
    private void setBoldText(TextView view, String text) {
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        view.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** 建立並顯示 ZXing 掃描器對話框。 */
    private void openScanner() {
        ConfirmDialog dialog = new ConfirmDialog(this.context);
        dialog.setTitle("掃碼");

        ZXingScannerView scannerView = new ZXingScannerView(this.context);
        scannerView.setForegroundGravity(Gravity.CENTER);
        // The scanner is 800 pixels tall, filling the dialog's width, and the dialog's only button
        // dismisses it.
        scannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800));
        dialog.addContent(scannerView);

        dialog.addButton(ConfirmDialog.createTextView(this.context, "取消", ResourceUtils.getColor(this.context, R.color.grayText)), (buttonDialog, view) -> {
            dialog.getDialog().dismiss();
        });

        // The camera starts only once the dialog is shown, through onScannerShown, which also
        // installs the result handler.
        dialog.getDialog().setOnShowListener(di -> this.onScannerShown(scannerView, dialog, di));
        // Every dismissal, whether by the cancel button or by onScanResult, stops the camera here.
        dialog.getDialog().setOnDismissListener(d -> scannerView.stopCamera());
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 將車單資料顯示至畫面元件。
     */
    private void bindViews() {
        // The ticket number and creation date use fixed 14 dip black text. The helpers below set
        // the other sizes: 24 for titles, 20 for addresses and numbers, and 18 for notes and the
        // memo.
        binding.widText.setText(wid);
        binding.widText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        binding.widText.setTextColor(Color.parseColor("#000000"));

        binding.createDateText.setText(createDate);
        binding.createDateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        binding.createDateText.setTextColor(Color.parseColor("#000000"));

        setBoldText(binding.callTitleText, callTitle);
        // The labels are prefixed even when the value is empty, so an empty customer code still
        // shows the label alone.
        setBoldText(binding.customerCodeText,  "會編：" + customerCode);
        setClickableText(binding.callAddressText, callAddress,R.drawable.car_location, "#007AFF");
        bindContactRow(binding.callContactIcon, binding.callPhoneText, binding.callCellphoneText, callPhone, callCellphone);
        setNoteText(binding.callNoticeText, callNotice);
        bindBarcodeButton(binding.barcodeButton);

        setBoldText(binding.pickTitleText, pickTitle);
        setBoldText(binding.cargoStatusText,  "貨態 : " + stationName);
        setClickableText(binding.pickAddressText, pickAddress,R.drawable.car_location, "#007AFF");
        // The reservation date is styled like an address but gets no click handler, since
        // setClickableStyledText is called directly.
        setClickableStyledText(binding.reservationDateText, reservationDate,R.drawable.timer_icon, "#F68A29");
        bindContactRow(binding.pickContactIcon, binding.pickPhoneText, binding.pickCellphoneText, pickPhone, pickCellphone);
        setNoteText(binding.pickNoticeText, pickNotice);

        setBoldText(binding.destTitleText, destTitle);
        setClickableText(binding.deliverAddressText, deliverAddress,R.drawable.car_location, "#007AFF");
        bindContactRow(binding.destContactIcon, binding.destPhoneText, binding.destCellphoneText, deliverPhone, deliverCellphone);
        setNoteText(binding.destNoticeText, destNotice);

        setBoldText(binding.memoTitleText, memoTitle);
        // The memo is never hidden, even when it is empty.
        setSmallText(binding.memoContentText,  memo);


    }

    // ====== 點擊事件監聽回呼方法 ======

    /** 檢查 CAMERA 權限，未授權時發出權限請求。 */
    private boolean checkCameraPermission() {
        // When permission is not granted, a request is sent with code 3000 and false is returned,
        // so the scanner opens later from onRequestPermissionsResult instead. The cast requires
        // the context to be an Activity whenever the permission is missing.
        boolean hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if(!hasPermission) ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.CAMERA}, 3000);
        return hasPermission;
    }

    /** 點擊條碼按鈕：有相機權限時開啟掃描器。 */
    private void onBarcodeClick(View v) {
        if (checkCameraPermission()) {
            openScanner();
        }
    }

    /** 點擊室內電話：開啟撥號 Intent。 */
    private void onDialClick(String phone, View view) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(android.net.Uri.parse("tel:" + phone));
        context.startActivity(intent);
    }

    /**
     * 點擊手機號碼：開啟撥號頁面。
     *
     * @param cellphone 手機號碼
     * @param view      被點擊的 View
     */
    private void onDialSecondaryClick(String cellphone, View view) {
        Intent intent;
        intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + cellphone));
        context.startActivity(intent);
    }

    /** 點擊地址：交由 NavigationHelper 處理。 */
    private void onCopyClick(String address, View view) {
        // Only the context and address are forwarded to NavigationHelper.navigateToAddress;
        // nothing else happens here.
        NavigationHelper.navigateToAddress(context, address);
    }

    /**
     * ZXing 掃描成功後的回呼：發起查詢請求並關閉掃描器。
     *
     * @param result ZXing 掃描結果
     */
    private void onScanResult(ConfirmDialog dialog, com.google.zxing.Result result) {
        // The request starts before the dialog is dismissed, and dismissing then stops the camera
        // through the dismiss listener set in openScanner.
        this.startRequest(result.getText());
        dialog.getDialog().dismiss();
    }

    /**
     * 掃描器對話框顯示時的回呼：啟動掃描器並設定結果回呼。
     */
    private void onScannerShown(ZXingScannerView scannerView, ConfirmDialog dialog, DialogInterface di)  {
        scannerView.startCamera();
        scannerView.setResultHandler(result -> this.onScanResult(dialog, result));
    }



    // ====== 網路連線控制代碼 ======

    private void showError(Result result) {
        // The cast requires the failure value held by the Result to be a String.
        String message = (String) result.errorOrNull();
        MessageDialogs.showMessage(this.context, "錯誤", message).show();
    }

    private void openAppSettings() {
        // The package: URI naming this app opens its system details page, where the user can grant
        // the camera permission after denying it.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        context.startActivity(intent);
    }

    // ====== 網路連線相關方法 ======

    private Object onRequestResult(Result result, String error) {
        // This runs on the request thread from the failure branch of fold, so the error dialog is
        // posted to the main looper. The error is returned as the fold result, which requestDetail
        // does not use.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> { this.showError(result);});
        return error;
    }

    /**
     * 以掃描到的條碼向伺服器查詢。
     *
     * @param pickBarCode 掃描到的條碼
     */
    private void requestDetail(String pickBarCode) {
        // Runs on the thread from startRequest and blocks there. The ticket wid and the station
        // group parsed by bindData are sent along with the scanned code.
        Result<BarCodeService.BarCodeResult> result = new BarCodeService().requestBarCode(this.wid, pickBarCode, stationGroup);
        // fold sends a success value to handleResult and a failure to onRequestResult.
        result.fold(this::handleResult, (error) -> this.onRequestResult(result, error));
    }

    private Object handleResult(final BarCodeService.BarCodeResult barCodeResult) {
        String stGroup = barCodeResult.getStGroup();
        // This runs on the thread started by startRequest, so the listener is posted to the main
        // looper, as onRequestResult does: it changes the buttons and closes the screen.
        new Handler(Looper.getMainLooper()).post(() -> listener.onMessage(stGroup));
        return barCodeResult;
    }

    /**
     * Returns the memo as parsed, which is an empty string when the notice section or its memo key
     * is missing.
     */
    public String getMemo() {
        return memoText;
    }

    public View getRootView() { return binding.getRoot(); }

    /**
     * No activity result is used by this view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which Android delivers when the request is interrupted, ends the
        // handling.
        if (grantResults.length == 0) return;

        // Only the first entry is checked and the request code is not, so any request whose first
        // permission is CAMERA lands here. A grant opens the scanner, and a denial offers a dialog
        // that can open the app settings.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED  && permissions[0].equals(Manifest.permission.CAMERA)) {
            openScanner();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED && permissions[0].equals(Manifest.permission.CAMERA)) {
            MessageDialogs
                    .showDialog(context, "請求權限", "如果要使用掃條碼，則需要使用相機權限", "前往設定", this::openAppSettings, "返回", () -> {});
        }
    }

}
