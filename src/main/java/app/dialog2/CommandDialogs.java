package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.ConfirmDialog;
import app.net2.ResourceUtils;

/**
 * 自訂指令設定：把輸入的指令存入 POST 偏好的 function_custom_cmd，並更新按鍵文字。
 */
public abstract class CommandDialogs {

    public static Dialog createCustomCommandDialog(final Activity activity, final DphTaskManager taskManager, final TextView button) {
        final SharedPreferences prefs = activity.getSharedPreferences("POST", Context.MODE_PRIVATE);
        final EditText input = new EditText(activity);
        input.setText(prefs.getString("function_custom_cmd", "TIA_CAR/park/mid"));
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setTitle("自訂指令");
        confirmDialog.addContent(input);
        confirmDialog.addButton(ConfirmDialog.createTextView(activity, "取消", ResourceUtils.getColor(activity, R.color.blue)),
                (dialog, v) -> dialog.dismiss());
        confirmDialog.addButton(ConfirmDialog.createTextView(activity, "儲存", ResourceUtils.getColor(activity, R.color.blue)),
                (dialog, v) -> {
                    String command = input.getText().toString().trim();
                    if (!command.isEmpty()) {
                        prefs.edit().putString("function_custom_cmd", command).apply();
                        button.setText(command);
                    }
                    dialog.dismiss();
                });
        return confirmDialog.getDialog();
    }
}
