/*
 * Builds the scrollable card for one booking order from a JSON block and handles every action a
 * user can start from it. The constructor reads the order header and then each stop item, adding
 * one row view per field to a vertical layout and recording each row in views so that
 * getBlocksHeight can measure the rows above the stop named by topblock. Taps on rows dial a
 * number or load a dispatch dialog, open navigation, chat or a payment fragment, or start a photo
 * upload. A photo upload runs through a permission request, a camera or gallery result,
 * compressVoucher and then PhotoUploadTask, with uploadingPath marking the stop in progress. The
 * host must forward onActivityResult and onRequestPermissionsResult here, because the upload flow
 * resumes only through those calls. An optional reassign button runs a status check on a
 * background thread and opens one of two dialogs.
 */
package app.delivery;

import app.state.GlobalState;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.dialog.DispatchDialog;
import app.dialog.MessageDialogs;
import app.net2.NavigationHelper;
import app.net2.ResourceUtils;
import app.net2.StringUtils;
import app.phonecall.BookPhoneRequest.BookPhoneResult;
import app.signing.PaymentFragment;

import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PhotoUploadTask;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.TalkdcTask;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatActivity;


import reserve.PhotoGridFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherCard extends BaseController implements ActivityResultListener {
    /**
     * Host screen, used to start intents, read the files directory and show dialogs; it is cast to
     * MainActivity for the progress dialog and to AppCompatActivity for the reassign dialogs, so
     * it must be both.
     */
    Activity activity;
    /**
     * Outer layout returned by getView; it holds content and, when shown, the reassign button and
     * its label drawn over it.
     */
    ConstraintLayout root;
    LinearLayout content;
    /**
     * Each row added to content is also appended here, in the same order, so index i is the i-th
     * row; it is a raw list, so readers cast entries back to View.
     */
    ArrayList views = new ArrayList<>();
    /**
     * Set by addOrderHeader from order.wid and left null when the block has no "order" object;
     * chat, payment, upload and reassign calls all pass it on.
     */
    String wid;
    String svcId;
    String stName;
    String stGroup;
    /**
     * Empty means no upload is in progress; otherwise it holds the stop string ("0" for the start
     * block or the stop number) of the tapped upload row, and it is passed to PhotoUploadTask;
     * each end of the flow resets it to empty.
     */
    String uploadingPath = "";
    /**
     * Number of rows in views right after the row for topBlock was added, so that row sits at
     * anchorIndex - 1; it stays 0 when no stop matches.
     */
    int anchorIndex = 0;
    /**
     * The constructor always overwrites this with "topblock" (default ""), so the initial "1"
     * never reaches the row builders; "0" is matched in addTitleRow and other stop strings in
     * addStatusRow.
     */
    String topBlock = "1";
    boolean chatEnabled = false;
    /**
     * When true, phone rows show a fixed label in place of the number and a tap loads the dispatch
     * dialog instead of dialing.
     */
    private boolean phoneTextEnabled = true;

    public VoucherCard(Activity activity, JSONObject block) throws JSONException {
        this.activity = activity;

        root = new ConstraintLayout(activity);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(params);
        content.setId(View.generateViewId());

        // getString throws JSONException when svcId or stGroup is missing, so such a block fails
        // the whole constructor; both must be set before addBlocks because addStartBlock reads
        // them.
        svcId = block.getString("svcId");
        stGroup = block.getString("stGroup");
        // A missing key gives "", which no stop string built here equals, so anchorIndex stays 0
        // and getBlocksHeight returns 0.
        topBlock = block.optString("topblock", "");
        phoneTextEnabled = block.optBoolean("phoneText", true);

        // optInt yields 0 for a missing key, so chat is offered only when the key is exactly 1 and
        // the order is in group gpCfm.
        boolean canChat = block.optInt("chatroom_customer") == 1;
        chatEnabled = stGroup.equals("gpCfm") && canChat;

        // Must follow the field reads above, since the row builders read stGroup, svcId,
        // chatEnabled, phoneTextEnabled and topBlock; it also sets wid and stName through
        // addOrderHeader.
        addBlocks(activity, block);

        root.addView(content);

        ConstraintSet set = new ConstraintSet();
        set.clone(root);
        // Content is pinned to the parent's left, right and top, and its height stays free.
        set.connect(content.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        set.connect(content.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        set.connect(content.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        root.setConstraintSet(set);

        // Runs after the constraint set is applied because addReassignButton clones root, keeping
        // the content constraints while adding the button's own.
        addReassignButton(activity, block);
    }

    //各種rows start
    private void addContactRow(Activity activity, String phoneNumber, String mobileNumber, boolean disabled, String textColor) {
        // With both numbers empty no row is added; with either one the row gets the phone icon
        // followed by one or two texts.
        if ("".equals(mobileNumber) && "".equals(phoneNumber)) {
            return;
        }
        LinearLayout linarLayout = new LinearLayout(activity);
        linarLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linarLayoutLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linarLayout.setLayoutParams(linarLayoutLayoutParams);

        TextView phoneImage = new TextView(activity, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
        LinearLayout.LayoutParams phoneImageLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        phoneImageLayoutParams.gravity = Gravity.CENTER;
        phoneImage.setLayoutParams(phoneImageLayoutParams);
        phoneImage.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
        phoneImage.setGravity(Gravity.CENTER);
        linarLayout.addView(phoneImage);
        // The landline text gets weight 1, so it takes the free width and pushes the mobile text
        // to the right edge.
        if(!"".equals(phoneNumber)) {
            String displayPhoneText = getPhoneLabel(phoneNumber, phoneTextEnabled, disabled);
            TextView phoneTextView = new TextView(activity, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
            LinearLayout.LayoutParams phoneTextViewLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            phoneTextView.setLayoutParams(phoneTextViewLayoutParams);
            // Color.parseColor throws IllegalArgumentException for a malformed color, so textColor
            // must be a valid color string; callers pass fixed hex values.
            phoneTextView.setTextColor(Color.parseColor(textColor));
            phoneTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            phoneTextView.setTypeface(null, Typeface.BOLD);
            phoneTextView.setText(displayPhoneText);
            // A disabled row gets no click listener, so tapping its text does nothing.
            if (!disabled) {
                phoneTextView.setOnClickListener(v -> {
                    onPhoneClick(phoneNumber, v);
                });
            }
            linarLayout.addView(phoneTextView);
        }

        if(!"".equals(mobileNumber)) {
            String displayMobileText = getPhoneLabel(mobileNumber, phoneTextEnabled, disabled);
            TextView phoneTextView2 = new TextView(activity, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
            LinearLayout.LayoutParams phoneTextViewLayoutParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            phoneTextViewLayoutParams2.rightMargin = (int) (GlobalState.scaleFactor * 10f);
            phoneTextView2.setLayoutParams(phoneTextViewLayoutParams2);
            phoneTextView2.setTextColor(Color.parseColor(textColor));
            phoneTextView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            phoneTextView2.setTypeface(null, Typeface.BOLD);
            phoneTextView2.setText(displayMobileText);
            if (!disabled) {
                phoneTextView2.setOnClickListener(v -> {
                    onCellClick(mobileNumber, v);
                });
            }
            linarLayout.addView(phoneTextView2);
        }
        // Added to both content and views so the row indexes used by getBlocksHeight stay aligned
        // with the on-screen order.
        content.addView(linarLayout);
        views.add(linarLayout);
    }

    private Dialog createDialog(Activity activity, ReassignFeeRequest.BookReassignReasonResult result) {
        // Builds a ReassignDialog for this card's wid and the fetched reasons; the caller is
        // responsible for showing it.
        ReassignDialog dialog = new ReassignDialog((AppCompatActivity) activity, wid, result);
        return dialog.getDialog();
    }

    private void addIconRow(Context context, String text, int drawableLeft, String textColor) {
        // Empty text adds no row at all, so an absent "time" key leaves no gap.
        if("".equals(text)){
            return;
        }
        TextView textView = createLabel(context, text, drawableLeft, textColor);
        content.addView(textView);
        views.add(textView);
    }

    private TextView addStatusRow(Context context, String text, String stop, String backgroundColor, String textColor) {
        // Builds the colored title row for a numbered stop or the warning block; it is added
        // before the anchor check so views.size() already counts it.
        TextView textViewWarning = new TextView(context, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
        textViewWarning.setTextColor(Color.parseColor(textColor));
        textViewWarning.setBackgroundColor(Color.parseColor(backgroundColor));
        textViewWarning.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        textViewWarning.setTypeface(null, Typeface.BOLD);
        textViewWarning.setText(text);
        content.addView(textViewWarning);
        views.add(textViewWarning);
        // When this stop is the topBlock, the count including this row becomes the anchor; for
        // example, a header plus this row gives anchorIndex 2.
        if (stop.equals(topBlock)) {
            anchorIndex = views.size();
        }
        return textViewWarning;
    }

    private void addBlocks(Activity activity, JSONObject block) throws JSONException {
        // The header runs first because it sets wid and stName, which the start block's title and
        // fee rows read.
        addOrderHeader(activity, block);

        // A missing "block" array leaves the card with only the header; getJSONObject throws if an
        // element is not an object, which aborts the constructor.
        JSONArray items = block.optJSONArray("block");
        if(items != null) {
            for(int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                addStopRow(activity, item);
            }
        }
    }

    private void addUploadRow(Context context, JSONObject jsonObject, String stop){
        // A null upload object or an empty title adds nothing; otherwise the row holds the title,
        // an optional view link, then gallery and camera icons, each with a text label.
        if(jsonObject == null){return;}
        String title = jsonObject.optString("title");
        if("".equals(title)){
            return;
        }
        LinearLayout linarLayout = new LinearLayout(context);
        linarLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linarLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linarLayout.setLayoutParams(linarLayoutLayoutParams);

        TextView textView = new TextView(context, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textView.setLayoutParams(textViewLayoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setText(title);
        linarLayout.addView(textView);
        JSONArray picture = jsonObject.optJSONArray("picture");
        // The view link is added only when the item carries a "picture" array, which is handed to
        // PhotoGridFragment as a JSON string under "array".
        if(picture!= null){
            TextView textView2 = new TextView(context);
            LinearLayout.LayoutParams textView2LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textView2LayoutParams.gravity = Gravity.CENTER;
            textView2.setLayoutParams(textView2LayoutParams);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView2.setPadding((int)(5 * GlobalState.scaleFactor), 0, (int)(10 * GlobalState.scaleFactor), 0);
            textView2.setGravity(Gravity.CENTER);
            textView2.setText("查看");
            textView2.setOnClickListener((View view) -> {
                PhotoGridFragment fragment = new PhotoGridFragment();
                Bundle bundle = new Bundle();
                // The fragment is shown through MainActivity.showFragment, so context must be a
                // MainActivity when the link is tapped.
                bundle.putString("array", picture.toString());
                fragment.setArguments(bundle);
                ((MainActivity)context).showFragment(fragment);
            });
            linarLayout.addView(textView2);
        }

        ImageView ivStorage = new ImageView(context);
        LinearLayout.LayoutParams ivStorageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ivStorage.setPadding((int)(5 * GlobalState.scaleFactor), 0, (int)(10 * GlobalState.scaleFactor), 0);
        ivStorage.setLayoutParams(ivStorageLayoutParams);
        ivStorage.setImageResource(R.drawable.ic_photo_library_black_24dp);
        ivStorage.setContentDescription("相簿");
        // The stop string is captured here so the click can record which stop the photo belongs
        // to.
        ivStorage.setOnClickListener((View view) -> {
            onStorageClick(stop, context, view);
        });
        linarLayout.addView(ivStorage);
        linarLayout.addView(createLabel(context, "相簿", 0, "#007AFF"));

        ImageView ivCamera = new ImageView(context);
        LinearLayout.LayoutParams ivCameraLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ivCamera.setPadding((int)(5 * GlobalState.scaleFactor), 0, (int)(10 * GlobalState.scaleFactor), 0);
        ivCamera.setLayoutParams(ivCameraLayoutParams);
        ivCamera.setImageResource(R.drawable.ic_photo_camera_black_24dp);
        ivCamera.setContentDescription("拍照");
        ivCamera.setOnClickListener((View view) -> {
            onCameraClick(stop, context, view);
        });
        linarLayout.addView(ivCamera);
        linarLayout.addView(createLabel(context, "拍照", 0, "#007AFF"));

        content.addView(linarLayout);
        views.add(linarLayout);
    }

    private void addOrderHeader(Context context, JSONObject jsonObject) {
        // Without an "order" object no header is drawn and wid and stName stay null.
        JSONObject blockOrder = jsonObject.optJSONObject("order");
        if(blockOrder == null){return;}
        wid = blockOrder.optString("wid");
        String subWid = wid;
        // Only the last 10 characters are shown; a 14-character wid displays characters 4 through
        // 13, and a wid of 10 or fewer characters is shown whole.
        if(wid.length() > 10){
            subWid = wid.substring(wid.length() - 10);
        }
        String createDate = blockOrder.optString("create_date");
        // Kept for addStartBlock, which prints it as the status of the start block.
        stName = blockOrder.optString("stName");
        LinearLayout orderLayout = new LinearLayout(context);
        LinearLayout.LayoutParams orderLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        orderLayout.setOrientation(LinearLayout.HORIZONTAL);
        orderLayout.setLayoutParams(orderLayoutLayoutParams);
        orderLayout.setPadding(
                (int)(10 * GlobalState.scaleFactor),
                (int)(10 * GlobalState.scaleFactor),
                (int)(10 * GlobalState.scaleFactor),
                (int)(10 * GlobalState.scaleFactor));
        orderLayout.setBackgroundColor(Color.parseColor("#E5E5E5"));
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textViewLayoutParams);
        textView.setGravity(Gravity.LEFT);
        textView.setText(createDate);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setLines(1);
        TextView textView2 = new TextView(context);
        LinearLayout.LayoutParams textView2LayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textView2.setLayoutParams(textView2LayoutParams);
        textView2.setGravity(Gravity.RIGHT);
        textView2.setText(subWid);
        textView2.setTextColor(Color.parseColor("#000000"));
        textView2.setLines(1);
        orderLayout.addView(textView);
        orderLayout.addView(textView2);
        content.addView(orderLayout);
        views.add(orderLayout);
    }

    private void compressVoucher() throws IOException {
        // Reads the captured or copied image and writes the upload copy next to it in the app
        // files directory; uploadVoucher sends the destination file.
        File sourceFile = new File(activity.getFilesDir() + "/book_voucher.jpg");
        File destFile = new File(activity.getFilesDir() + "/upload_book_voucher.jpg");

        try (InputStream inputStream = new FileInputStream(sourceFile);
             OutputStream outputStream = new FileOutputStream(destFile)) {
        int dataLength = (int) sourceFile.length();

        // The buffer length is the whole file size cast to int, and the file is read into it once.
        byte[] bytes = new byte[dataLength];
        InputStream isForByteArray = new BufferedInputStream(inputStream);
        isForByteArray.read(bytes, 0, dataLength);

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, dataLength);
        int orgHeight = bitmap.getHeight();
        int orgWidth = bitmap.getWidth();
        int orgLongSide = orgHeight > orgWidth ? orgHeight : orgWidth;
        final int MAX_PIX_LENGTH = 1000;
        final long MAX_FILE_SIZE = 1024 * 1024;
        // A photo is copied byte for byte only when its long side is under 1000 px and the file is
        // under 1 MiB; otherwise it is rescaled so the long side becomes 1000 px.
        if (orgLongSide < MAX_PIX_LENGTH && sourceFile.length() < MAX_FILE_SIZE) {
            outputStream.write(bytes);
        } else {
            // Example: 4000x3000 gives scale 0.25 and a 1000x750 result; an 800 px image over 1
            // MiB gives scale 1.25, so it is enlarged to 1000 px.
            float scale = ((float) MAX_PIX_LENGTH) / orgLongSide;
            Matrix matrixScale = new Matrix();
            matrixScale.postScale(scale, scale);
            Bitmap target = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrixScale, true);
            // Re-encoded as JPEG at quality 100 straight into the destination stream.
            target.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        }
        }
    }

    private void dialPhone(String number) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call,
        // so no call permission is checked.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        activity.startActivity(intent);
    }

    private void loadPaymentDetail(String wid) {
        // Looks up this order through TalkdcTask as a book-type wid; success shows a
        // DispatchDialog built from the BookPhoneResult, and failure shows a fixed error dialog.
        TalkdcTask talkdc = new TalkdcTask(activity, wid, TalkdcTask.WidType.WID_TYPE_BOOK, new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                showPhoneResult((BookPhoneResult) result);
            }

            public void showPhoneResult(BookPhoneResult result) {
                new DispatchDialog(activity, result).getDialog().show();
            }

            @Override
            public void onFail(String message) {
                MessageDialogs.showMessageWithLabel(activity, "錯誤提示", "請稍後再試", "確定")
                        .show();
            }
        });
        talkdc.execute();
    }

    private void runReassignCheck(AsyncTaskCallback callback) {
        // The status fetch runs on a plain new thread, so the callback is invoked off the UI
        // thread and must post UI work itself; any exception becomes onFail with an empty message.
        new Thread(() -> {
            try {
                callback.onSuccess(new ReassignStatusTask(wid).fetch());
            } catch (Exception e) {
                callback.onFail("");
            }
        }).start();
    }

    private boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasStoragePermission(Context context) {
        // Gallery access is gated on READ_EXTERNAL_STORAGE; onStorageClick requests it when this
        // returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void openChat(Context context, View v) {
        // Opens the chat screen as a non-agent for this order's wid.
        Intent intent = new Intent(context, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAgent", false);
        bundle.putString("wid", wid);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void onFeeClick(String wid, String storeId, String storeWid, String account, String stop, String amount, Context context, View v) {
        // Packs the stop's payment fields with svcId and the global notify id into a serializable
        // HashMap; PaymentFragment gets it under "data" with qrId "agency_receipt" and the amount,
        // and is shown through MainActivity.
        HashMap<String, String> map = new HashMap<>();
        map.put("sysid", svcId);
        map.put("syswid", wid);
        map.put("storeId", storeId);
        map.put("storeWid", storeWid);
        map.put("account", account);
        map.put("stop", stop);
        map.put("notifymid", GlobalState.notifyMid);
        Bundle bundle = new Bundle();
        bundle.putString("qrId", "agency_receipt");
        bundle.putString("amount", amount);
        bundle.putSerializable("data", map);
        Fragment fragment = new PaymentFragment();
        fragment.setArguments(bundle);
        ((MainActivity) context).showFragment(fragment);
    }

    static class ReassignCallback implements AsyncTaskCallback {
        /**
         * Receives the reassign status result on the background thread started by
         * runReassignCheck; success opens the order page and failure falls back to fetching
         * reassign reasons, and both paths re-enable the button.
         */
        final VoucherCard card;
        final Activity activity;
        final ImageButton button;

        ReassignCallback(VoucherCard card, Activity activity, ImageButton button) {
            this.card = card;
            this.activity = activity;
            this.button = button;
        }

        @Override
        public void onSuccess(Object result) {
            // The result comes from ReassignStatusTask.fetch, so it is cast to its Status type.
            onResult((ReassignStatusTask.Status) result);
        }

        public void onResult(ReassignStatusTask.Status status) {
            // The status value is not inspected; any successful fetch opens the order page, posted
            // to the UI thread.
            activity.runOnUiThread(() -> openOrderPage(activity, button));
        }

        @Override
        public void onFail(String message) {
            // When the status check fails, ReassignFeeRequest.execute runs on a new thread, as the status
            // fetch did.
            new Thread(() -> fetchDetail(activity, button)).start();
        }

        private void openOrderPage(Activity activity, ImageButton button) {
            ReassignDialogController view = new ReassignDialogController((AppCompatActivity) activity, card.wid, 0);
            view.show();

            // onReassignClick disabled the button; it is enabled again 1000 ms later on the main
            // looper, which blocks repeated taps while the dialog opens.
            new Handler(Looper.getMainLooper()).postDelayed(() -> button.setEnabled(true), 1000);
        }

        private void showDialog(Activity activity, ReassignFeeRequest.BookReassignReasonResult result) {
            showDialogFor(card, activity, result).show();
        }

        private void fetchDetail(Activity activity, ImageButton button) {
            try {
                ReassignFeeRequest task = new ReassignFeeRequest(card.wid);
                // execute is called directly on this background thread and its result is cast to
                // the reasons type before being shown on the UI thread.
                ReassignFeeRequest.BookReassignReasonResult result = (ReassignFeeRequest.BookReassignReasonResult) task.execute();
                activity.runOnUiThread(() -> showDialog(activity, result));
            } catch (ApiErrorException e) {
                activity.runOnUiThread(() -> MessageDialogs.showMessage(activity, "錯誤", "取得資訊失敗")
                        .show());
            } finally {
                // The finally block re-enables the button on both the success path and the API
                // error path.
                new Handler(Looper.getMainLooper()).postDelayed(() -> button.setEnabled(true), 1000);
            }
        }
    }

    public View getView() {
        return root;
    }

    public String getDescription() {
        return "";
    }

    // Total height of the rows placed above the top block.
    public int getBlocksHeight() {
        // Sums rows 0 through anchorIndex - 2, which leaves out the anchor row itself; with
        // anchorIndex 4, rows 0, 1 and 2 are added, and with anchorIndex 0 or 1 the result is 0.
        int height = 0;
        for (int i = 0; i < anchorIndex - 1; i++) {
            // getHeight is 0 until the view has been laid out, so this is meaningful only after
            // layout.
            height += ((View) views.get(i)).getHeight();
        }
        return height;
    }

    private void onPhoneClick(String number, View v) {
        // In label mode the number is never dialed; the tap opens the dispatch dialog for the
        // whole order instead.
        if (phoneTextEnabled) {
            loadPaymentDetail(wid);
        } else {
            dialPhone(number);
        }
    }

    private void onCellClick(String number, View v) {
        // Same branch as onPhoneClick, used for the mobile number.
        if (phoneTextEnabled) {
            loadPaymentDetail(wid);
        } else {
            dialPhone(number);
        }
    }

    private void onStorageClick(String stop, Context context, View v) {
        // A non-empty uploadingPath means another upload is running, so further taps are ignored
        // until it is cleared.
        if(!uploadingPath.isEmpty()){
            return;
        }
        // Set before the permission request so the stop is still known when
        // onRequestPermissionsResult or onActivityResult resumes the flow.
        uploadingPath = stop;
        if (hasStoragePermission(context)) {
            launchGallery(context);
        } else {
            // Both permission requests use code 3000; onRequestPermissionsResult tells them apart
            // by permission name.
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 3000);
        }
    }

    private void onCameraClick(String stop, Context context, View v) {
        if(!uploadingPath.isEmpty()){
            return;
        }
        uploadingPath = stop;

        // With permission the camera opens at once; otherwise the request result calls
        // launchCamera.
        if (hasCameraPermission(context)) {
            launchCamera(context);
        } else {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 3000);
        }
    }

    private void onReassignClick(ImageButton btn, Activity activity, View v) {
        // Disabled before the check starts; ReassignCallback enables it again on each path.
        btn.setEnabled(false);
        runReassignCheck(new ReassignCallback(this, activity, btn));
    }

    private void onUploadResult(Object result) {
        // Called back by PhotoUploadTask; the result is cast to String and parsed as JSON.
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.dismissProgressDialog();
        // Cleared before parsing so a new upload can start whatever the response holds.
        uploadingPath = "";
        try {
            JSONObject json = new JSONObject((String) result);
            String rt_codemsg = json.optString("rt_codemsg", "上傳失敗");
            // Only rt_id "1" counts as success and notifies listener, when it is set; the server
            // message, or a fixed failure text when rt_codemsg is absent, is shown either way.
            if(json.optString("rt_id", "0").equals("1") && listener != null){
                listener.onComplete();
            }

            MessageDialogs.showMessage(activity, "提示", rt_codemsg)
                    .show();
        } catch (JSONException e) {
            e.printStackTrace();
            MessageDialogs.showMessage(activity, "提示", "上傳失敗")
                    .show();
        }
    }

    private void launchGallery(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Uses request code 3002, which onActivityResult routes to the copy-then-upload branch.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        ((Activity) context).startActivityForResult(Intent.createChooser(intent, ""), 3002);
    }

    private void launchCamera(Context context) {
        String filesDir = context.getFilesDir().toString();
        // The camera writes into book_voucher.jpg in the files directory, the same file
        // compressVoucher reads; the FileProvider authority is the package name plus ".provider".
        File file = new File(filesDir, "book_voucher.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, 3001);
    }

    private void uploadVoucher() throws JSONException {
        // Sends the compressed copy with wid and the stop in uploadingPath; a new single-thread
        // executor is made for each upload.
        File voucherFile= new File(activity.getFilesDir() + "/upload_book_voucher.jpg");
        PhotoUploadTask photoUploadTask = new PhotoUploadTask(voucherFile, this::onUploadResult, wid, uploadingPath);
        photoUploadTask.executeOnExecutor(Executors.newSingleThreadExecutor());
        MainActivity mainActivity = (MainActivity) activity;
        // The progress dialog stays up until onUploadResult dismisses it.
        mainActivity.showProgressDialog("上傳中"
        );
    }

    private String getPhoneLabel(String phoneNumber, boolean phoneTextEnabled, boolean disabled) {
        // Returns the number itself when label mode is off, and one of two fixed labels otherwise,
        // chosen by disabled.
        if (phoneTextEnabled) {
            if(disabled) {
                return "未接單無法撥打";
            } else {
                return "點擊撥打";
            }
        } else {
            return phoneNumber;
        }
    }

    static Dialog showDialogFor(VoucherCard card, Activity activity, ReassignFeeRequest.BookReassignReasonResult result) {
        // Returns the dialog from the card's createDialog without showing it;
        // ReassignCallback.showDialog calls show.
        return card.createDialog(activity, result);
    }

    private void addAddressRow(Context context, String address, boolean disabled, int drawableLeft, String textColor) {
        if("".equals(address)){
            return;
        }
        // A disabled row shows the address passed through StringUtils.replaceDigits and gets no
        // navigation tap; an enabled row navigates to the unchanged address.
        String displayAddress = disabled ? StringUtils.replaceDigits(address) : address;
        View view = createLabel(context, displayAddress, drawableLeft, textColor);
        if (!disabled) {
            view.setOnClickListener(v -> NavigationHelper.navigateToAddress(context, address));
        }
        content.addView(view);
        views.add(view);
    }

    private void addStopRow(Activity activity, JSONObject item) throws JSONException {
        // getString throws JSONException when an item has no "stop", which aborts the constructor.
        String stop = item.getString("stop");
        if ("-1".equals(stop)) {
            addWarningBlock(activity, item, "-1");
            return;
        }
        if ("0".equals(stop)) {
            addStartBlock(activity, item, stName);
            return;
        }
        try {
            // A non-numeric stop such as "A" throws in Integer.valueOf before any row is added;
            // the exception is printed and that stop is skipped.
            addStopBlock(activity, item, Integer.valueOf(stop));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addStartBlock(Activity activity, JSONObject item, String status) {
        if (item == null) {
            return;
        }
        // Contact and address taps are disabled, and address digits replaced, only for a bookCar
        // order in group gpUncfm.
        boolean disabled = svcId.equals("bookCar") && stGroup.equals("gpUncfm");
        addTitleRow(activity, item.optString("title"), status, "#F68A29", "#FFFFFF");
        addIconRow(activity, item.optString("time"), R.drawable.voucher_time_icon, "#F68A29");
        addAddressRow(activity, item.optString("addr"), disabled, R.drawable.voucher_address_icon, "#007AFF");
        addContactRow(activity, item.optString("tel"), item.optString("cell"), disabled, "#007AFF");
        if (chatEnabled) {
            addChatRow(activity);
        }
        addMemoRow(activity, item.optString("memo"));
        addFeeRow(activity, item, wid);
        // The start block's uploads are tagged with stop "0".
        addUploadRow(activity, item.optJSONObject("upload"), "0");
    }

    private LinearLayout addTitleRow(Context context, String title, String status, String backgroundColor, String textColor) {
        // Title on the left, taking the free width, and the stop status on the right; only the
        // start block uses this row.
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        titleLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        TextView titleView = new TextView(context, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        titleView.setTextColor(Color.parseColor(textColor));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setText(title);
        TextView statusView = new TextView(context, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
        LinearLayout.LayoutParams statusViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusViewLayoutParams.rightMargin = (int) (GlobalState.scaleFactor * 10f);
        statusView.setLayoutParams(statusViewLayoutParams);
        statusView.setTextColor(Color.parseColor(textColor));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        statusView.setTypeface(null, Typeface.BOLD);
        statusView.setText("狀態 : " + status);
        titleLayout.addView(titleView);
        titleLayout.addView(statusView);
        content.addView(titleLayout);
        views.add(titleLayout);
        // The start block is the anchor only when topblock is "0".
        if (topBlock.equals("0")) {
            anchorIndex = views.size();
        }
        return titleLayout;
    }

    private void addChatRow(Context context) {
        // Always uses this card's wid through openChat; addStartBlock adds it only when
        // chatEnabled.
        View view = createLabel(context, "乘客聊天室", R.drawable.voucher_chat_icon, "#007AFF");
        content.addView(view);
        views.add(view);
        view.setOnClickListener(v -> openChat(context, v));
    }

    private TextView createLabel(Context context, String text, int drawableLeft, String textColor) {
        // Returns the label without adding it; callers decide whether it joins content, views or
        // another row.
        TextView textView = new TextView(context, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTypeface(null, Typeface.BOLD);
        if (drawableLeft != 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
            // The 5 is raw pixels, not scaled by GlobalState.scaleFactor like the other margins.
            textView.setCompoundDrawablePadding(5);
        }
        textView.setTextColor(Color.parseColor(textColor));
        return textView;
    }

    private void addStopBlock(Activity activity, JSONObject item, int stop) {
        // Stop 1 gets the lightest green, stop 2 a darker one, and every other number the darkest;
        // stop 5 uses #0D7F0C.
        String backgroundColor = stop == 1 ? "#86BF85" : stop == 2 ? "#498F48" : "#0D7F0C";
        addStatusRow(activity, item.optString("title"), String.valueOf(stop), backgroundColor, "#FFFFFF");
        addIconRow(activity, item.optString("time"), R.drawable.voucher_time_icon_alt, "#F68A29");
        // Numbered stops always pass disabled as false, so their address and numbers stay
        // tappable.
        addAddressRow(activity, item.optString("addr"), false, R.drawable.voucher_address_icon, "#007AFF");
        addContactRow(activity, item.optString("tel"), item.optString("cell"), false, "#007AFF");
        addMemoRow(activity, item.optString("memo"));
        addFeeRow(activity, item, wid);
        addUploadRow(activity, item.optJSONObject("upload"), String.valueOf(stop));
    }

    private void addMemoRow(Context context, String memo) {
        if ("".equals(memo)) {
            return;
        }
        TextView memoView = new TextView(context, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
        memoView.setText(memo);
        memoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        content.addView(memoView);
        views.add(memoView);
        // Selectable so the memo can be copied.
        memoView.setTextIsSelectable(true);
    }

    private void addWarningBlock(Context context, JSONObject item, String stop) {
        // Uses stop "-1" for the anchor check, so topblock "-1" anchors on the warning row.
        addStatusRow(context, item.optString("title"), stop, "#80FDFF", "#FF0000");
        addMemoRow(context, item.optString("memo"));
    }

    private void addFeeRow(Context context, JSONObject item, String wid) {
        LinearLayout feeLayout = new LinearLayout(context);
        feeLayout.setOrientation(LinearLayout.HORIZONTAL);
        feeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Missing keys read as "", so a stop without fee or QRpay adds no row; the stop is read
        // from the item's own "stop" key.
        String fee = item.optString("fee");
        String amount = item.optString("amount");
        String account = item.optString("account");
        String stop = item.optString("stop");
        String storeId = item.optString("storeid");
        String storeWid = item.optString("storewid");
        String qrPay = item.optString("QRpay");
        if (!"".equals(fee)) {
            TextView feeView = new TextView(context, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
            feeView.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            feeView.setTextColor(Color.parseColor("#FF0000"));
            feeView.setText(fee);
            feeLayout.addView(feeView);
        }
        if (!"".equals(qrPay)) {
            TextView qrPayView = new TextView(context, null, 0, R.style.Base_TextAppearance_AppCompat_Display2);
            LinearLayout.LayoutParams qrPayViewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            qrPayViewLayoutParams.rightMargin = (int) (GlobalState.scaleFactor * 10f);
            if ("".equals(fee)) {
                // With no fee text, the QR text takes the full width and stays right-aligned.
                qrPayViewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            }
            qrPayView.setGravity(Gravity.RIGHT);
            qrPayView.setLayoutParams(qrPayViewLayoutParams);
            qrPayView.setTextColor(Color.parseColor("#007AFF"));
            qrPayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            qrPayView.setText(qrPay);
            qrPayView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.voucher_qr_pay_icon, 0);
            qrPayView.setCompoundDrawablePadding(5);
            feeLayout.addView(qrPayView);
        }
        // The layout is built before this check but only joins content and views when there is fee
        // or QR text.
        if ("".equals(fee) && "".equals(qrPay)) {
            return;
        }
        // A tap anywhere in the row opens the payment fragment with this stop's store and amount
        // fields.
        feeLayout.setOnClickListener(v -> onFeeClick(wid, storeId, storeWid, account, stop, amount, context, v));
        content.addView(feeLayout);
        views.add(feeLayout);
    }

    private void addReassignButton(final Activity activity, JSONObject block) {
        JSONObject jsonObject = block.optJSONObject("order");
        if(jsonObject == null){return;}
        boolean reassignable = jsonObject.optBoolean("reassign_available", false);
        // The button shows only in group gpCfm or gpPick, and only when reassign_available is true
        // or GlobalState.isCarpool() is true; a gpUncfm order never gets it.
        if (!(reassignable || GlobalState.isCarpool()) || !(stGroup.equals("gpCfm") || stGroup.equals("gpPick"))) {
            return;
        }

        ImageButton btn = new ImageButton(activity);
        btn.setImageResource(R.drawable.round_call_split_24);
        btn.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorVoucherCardViewCurrentColor));
        btn.setOnClickListener((View v) -> onReassignClick(btn, activity, v));
        btn.setContentDescription("改派");
        int id = View.generateViewId();
        btn.setId(id);
        int displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Added after content, so it is drawn above it; its word over it.
        root.addView(btn);
        // The label is a separate view in root, placed over the button by the constraints below.
        TextView word = createLabel(activity, "改派", 0, "#000000");
        word.setId(View.generateViewId());
        root.addView(word);

        // The top margin is in pixels from the card's top: half the display height minus 50. For
        // example, a height of 1920 gives 910. The right side has a 10 px margin.
        int topPosition = displayHeight/2 - 50;

        // 使用 ConstraintSet 來調整 btn 的位置
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);
        constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, topPosition);
        constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 10);
        // Sides 1 to 4 are ConstraintSet.LEFT, RIGHT, TOP and BOTTOM, so the label is tied to all
        // four edges of the button and centred on it.
        for (int side = 1; side <= 4; side++) constraintSet.connect(word.getId(), side, id, side);

        // 應用變更
        root.setConstraintSet(constraintSet);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3001 is the camera result: on RESULT_OK the saved photo is compressed and uploaded, and
        // on cancel uploadingPath is cleared so another upload can start.
        if (requestCode == 3001) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    compressVoucher();
                    uploadVoucher();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // On an IO or JSON failure uploadingPath is cleared and a failure dialog is
                    // shown; on success it stays set until onUploadResult.
                    uploadingPath = "";
                    MessageDialogs.showMessage(activity, "提示", "上傳失敗")
                            .show();
                }
                return;
            }
            uploadingPath = "";
            return;
        }
        if (requestCode == 3002) {
            // 3002 is the gallery result; the chosen content is first copied into book_voucher.jpg
            // so the camera pipeline can be reused.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    File file = new File(activity.getFilesDir() + "/book_voucher.jpg");
                    try (ParcelFileDescriptor descriptor = activity.getContentResolver()
                            .openFileDescriptor(data.getData(), "r");
                         FileInputStream inputStream = new FileInputStream(descriptor.getFileDescriptor());
                         FileOutputStream outputStream = new FileOutputStream(file)) {
                    // The buffer length comes from available() on the opened descriptor.
                    int available = inputStream.available();
                    byte[] bytes = new byte[available];
                    new BufferedInputStream(inputStream).read(bytes, 0, available);
                    outputStream.write(bytes);
                    }
                    compressVoucher();
                    uploadVoucher();
                } catch (Exception e) {
                    e.printStackTrace();
                    uploadingPath = "";
                    MessageDialogs.showMessage(activity, "提示", "上傳失敗")
                            .show();
                }
                return;
            }
            uploadingPath = "";
            return;
        }
        // Any other request code also clears uploadingPath.
        uploadingPath = "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array takes no action and leaves uploadingPath unchanged; only the first
        // permission is checked, and requestCode is not read.
        if (grantResults.length != 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // A denied permission clears uploadingPath so the upload icons work again.
                uploadingPath = "";
                return;
            }
            if (permissions[0].equals(Manifest.permission.CAMERA)) {
                launchCamera(activity);
                return;
            }
            if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                launchGallery(activity);
            }
        }
    }
}
