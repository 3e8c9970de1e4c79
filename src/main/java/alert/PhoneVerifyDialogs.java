package alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PhoneListener;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.UrlFetchTask;

import app.dialog.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import loading.DialogFactory;

/**
 * 電話驗證對話框工具類
 */
public abstract class PhoneVerifyDialogs {
    /**
     * 創建 MVPN 電話對話框
     * 
     * @param activity Activity context
     * @return Dialog 對話框
     */
    public static Dialog createMvpnPhoneDialog(final Activity activity) {
        // Three-button dialog: left closes, middle opens the phone query dialog, right requests
        // SMS details.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_mvpn_phone);

        Button leftPhoneButton = dialog.findViewById(R.id.dialog_btn_left);
        Button midPhoneButton = dialog.findViewById(R.id.mpvn_dialog_btn_mid);
        Button rightPhoneButton = dialog.findViewById(R.id.mpvn_dialog_btn_right);

        blockBackKey(dialog);
        bindDismiss(leftPhoneButton, dialog);
        bindPhoneQuery(activity, midPhoneButton);
        bindMvpnRequest(activity, rightPhoneButton);

        return DialogUtils.setup(dialog);
    }

    /**
     * 創建電話查詢對話框
     */
    static Dialog createPhoneQueryDialog(Context context) {
        return PhoneQueryDialogs.createPhoneQueryDialog(context);
    }

    /**
     * 從 JSON 創建簡訊對話框
     */
    static Dialog createSmsDialogFromJson(Activity activity, String jsonText) throws JSONException {
        // sms_phone becomes the number template and sms_one the body; a missing key throws
        // JSONException to the caller.
        JSONObject json = new JSONObject(jsonText);
        return SmsDialogs.createSmsDialog(activity, json.getString("sms_phone"), json.getString("sms_one"));
    }

    /**
     * 創建網路錯誤對話框
     */
    static Dialog createNetworkErrorDialog(Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("網路錯誤");
        builder.setMessage("請檢查網路連線");
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * 綁定電話查詢按鈕
     */
    private static void bindPhoneQuery(final Context context, Button phoneBtn) {
        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPhoneQueryDialog(context).show();
            }
        });
    }

    /**
     * 綁定取消按鈕
     */
    private static void bindDismiss(Button cancelBtn, final Dialog dialog) {
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 綁定 MVPN 請求按鈕
     */
    private static void bindMvpnRequest(final Activity activity, Button rightBtn) {
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog pd = DialogFactory.createLoadingDialog(activity);
                pd.show();
                // carno5 is always sent as an empty string, giving {"carno5":""}.
                String param = "{\"carno5\":\"" + "" + "\"}";
                UrlFetchTask task = new UrlFetchTask(new PhoneListener() {
                    @Override
                    public void onResult(Object obj) {
                        // A non-String result becomes "" and is handled the same way as a network
                        // failure.
                        String result = obj instanceof String ? (String) obj : "";
                        // Dismissed before branching, so the loading dialog closes on every
                        // outcome.
                        pd.dismiss();
                        if (result.equals("")) {
                            PhoneVerifyDialogs.createNetworkErrorDialog(activity).show();
                            // Returning here keeps an empty result from reaching the JSON parse.
                            return;
                        }

                        try {
                            createSmsDialogFromJson(activity, result).show();
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key shows nothing; there is only a stack
                            // trace.
                            e.printStackTrace();
                        }
                    }
                });
                task.putParam("json", param);
                task.setUrl("https://mvpn-api.example/openApi/cgi/get.do/oneDrvGetMvpnPhone");
                task.execute();
            }
        });
    }

    /**
     * 禁用返回鍵
     */
    private static void blockBackKey(Dialog dialog) {
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes every back-key event, both down and up; other keys return false and are
                // handled normally.
                return (keyCode == KeyEvent.KEYCODE_BACK); // Block back key
            }
        });
    }
}
