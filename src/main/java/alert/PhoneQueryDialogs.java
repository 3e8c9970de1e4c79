package alert;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PhoneListener;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.UrlFetchTask;

import app.dialog.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import loading.DialogFactory;

/**
 * 電話查詢對話框工具類
 */
public abstract class PhoneQueryDialogs {
    
    /**
     * 顯示查詢結果
     */
    static void showResult(Context context, String data) {
        // Only entry point that shows the parsed result; an empty string or non-JSON text fails to
        // parse inside and nothing is shown.
        showResultDialog(context, data);
    }

    /**
     * 創建電話查詢對話框
     * 
     * @param context Context
     * @return Dialog 對話框
     */
    public static Dialog createPhoneQueryDialog(Context context) {
        // Builds a custom dialog whose back key is blocked, so it closes only through the left
        // button.
        Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_phone_query);

        Button leftPhoneButton = dialog.findViewById(R.id.dialog_btn_left);
        Button rightPhoneButton = dialog.findViewById(R.id.phone_query_dialog_btn_right);
        EditText phoneEditText = dialog.findViewById(R.id.phone_query_dialog_edt);

        // Listeners are attached before DialogUtils.setup so the dialog is fully wired when it is
        // returned.
        blockBackKey(dialog);
        bindDismiss(leftPhoneButton, dialog);
        bindQuerySubmit(context, rightPhoneButton, phoneEditText);

        return DialogUtils.setup(dialog);
    }

    /**
     * 創建網路錯誤對話框
     * 
     * @param context Context
     * @return AlertDialog 對話框
     */
    static Dialog createNetworkErrorDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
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
     * 禁用返回鍵
     */
    private static void blockBackKey(final Dialog dialog) {
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes every back-key event, both down and up, so the dialog cannot be
                // cancelled that way; all other keys return false and pass through.
                return (keyCode == KeyEvent.KEYCODE_BACK); // Block back key
            }
        });
    }

    /**
     * 綁定查詢提交按鈕
     */
    private static void bindQuerySubmit(
            final Context context,
            Button queryBtn,
            final EditText editText
    ) {

        queryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog pd = DialogFactory.createLoadingDialog(context);
                pd.show();
                // JSONObject.quote escapes the user's text, so input like 12"3 becomes "12\"3" and
                // cannot break the JSON body.
                String param = "{\"carno5\":" + JSONObject.quote(editText.getText().toString()) + "}";
                UrlFetchTask task = new UrlFetchTask(new PhoneListener() {

                    @Override
                    public void onResult(Object obj) {
                        // The cast assumes the listener always delivers a String; any other type
                        // throws here.
                        String result = (String) obj;
                        // An empty result is treated as a network failure, but execution
                        // continues: the loading dialog is still dismissed and showResult still
                        // runs.
                        if ("".equals(result)) {
                            PhoneQueryDialogs.createNetworkErrorDialog(context).show();
                        }
                        pd.dismiss();
                        showResult(context, result);
                    }
                });
                task.putParam("json", param);
                task.setUrl("https://query-api.example/open/get.do/getMvpnPhone");
                task.execute();
            }
        });
    }

    /**
     * 顯示查詢結果對話框
     */
    private static void showResultDialog(Context context, String result) {
        JSONObject jobj;
        try {
            jobj = new JSONObject(result);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Only the exact, case-sensitive "OK" status shows both last-four values; any other
            // status shows the server's msg instead.
            if ("OK".equals(jobj.getString("status"))) {
                String main = jobj.getString("main_phone_last4");
                String backup = jobj.getString("onedrv_phone_last4");
                builder.setTitle("查詢結果");
                builder.setMessage("主要電話末四碼:" + main + "\n備用電話末四碼:" + backup);

                builder.setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });

            } else {
                // A missing msg key throws JSONException, which is caught below, so no dialog
                // appears.
                String msg = jobj.getString("msg");
                builder.setTitle("查詢結果");
                builder.setMessage(msg);
            }
            // Registering a positive button again replaces the one set in the OK branch, so each
            // branch ends with a single dismiss button.
            builder.setPositiveButton("確定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            builder.create().show();

        } catch (JSONException e) {
            // Any parse failure or missing key ends here with only a stack trace and no dialog.
            e.printStackTrace();
        }

    }
}
