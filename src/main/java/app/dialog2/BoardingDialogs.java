package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.greenrobot.eventbus.EventBus;

import app.dialog.ConfirmDialog;
import app.event.EventMessage;
import app.net2.JsonMessages;
import app.net2.ResourceUtils;
import app.net2.ViewBackgrounds;

/**
 * 路招上車確認：確認後送出計費表上車指令 (METER 8)、開始錄音、播放上車語音，並把按鍵換成下車鍵。
 */
public abstract class BoardingDialogs {

    public static Dialog createBoardingDialog(final Activity activity, final DphTaskManager taskManager, final TextView primaryButton) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setTitle("乘客上車");
        confirmDialog.setMessage("確定乘客已上車？");
        confirmDialog.addButton(ConfirmDialog.createTextView(activity, "取消", ResourceUtils.getColor(activity, R.color.blue)),
                (dialog, v) -> dialog.dismiss());
        confirmDialog.addButton(ConfirmDialog.createTextView(activity, "上車", ResourceUtils.getColor(activity, R.color.blue)),
                (dialog, v) -> {
                    EventBus.getDefault().post(new EventMessage(JsonMessages.buildCommand("system", "start_record", "")));
                    taskManager.sendStatusCmd("METER", "8");
                    taskManager.playOnCarVoice();
                    ViewBackgrounds.applyStyledTextColors(activity, primaryButton, "#007AFF", "#007AFF", 15, 24, "下車鍵");
                    dialog.dismiss();
                });
        return confirmDialog.getDialog();
    }
}
