package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.ConfirmDialog;
import app.net2.ResourceUtils;
import app.state.ServiceInfo;

/**
 * 服務休息確認：確認後停用服務並送出休息指令；取消則把開關撥回開啟，不觸發其監聽器。
 */
public abstract class RestDialogs {

    public static Dialog createRestDialog(final Activity activity, final DphTaskManager taskManager,
            final CompoundButton statusSwitch, final CompoundButton.OnCheckedChangeListener switchListener,
            final TextView secondaryButton, final ServiceInfo service) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setTitle(service.getRestName());
        confirmDialog.setMessage("確定要暫停「" + service.getSvcName() + "」？");
        confirmDialog.setCancelable(false);
        confirmDialog.addButton(ConfirmDialog.createTextView(activity, "取消", ResourceUtils.getColor(activity, R.color.blue)),
                (dialog, v) -> {
                    statusSwitch.setOnCheckedChangeListener(null);
                    statusSwitch.setChecked(true);
                    statusSwitch.setOnCheckedChangeListener(switchListener);
                    dialog.dismiss();
                });
        confirmDialog.addButton(ConfirmDialog.createTextView(activity, "確定", ResourceUtils.getColor(activity, R.color.blue)),
                (dialog, v) -> {
                    service.setEnabled(false);
                    secondaryButton.setClickable(false);
                    secondaryButton.setEnabled(false);
                    secondaryButton.setAlpha(0.35f);
                    taskManager.uploadGgsStr(service.getSvcId(), service.getRestCmdStr(), true);
                    taskManager.sendMessage(service.getSvcId(), "按『" + service.getRestName() + "』");
                    dialog.dismiss();
                });
        return confirmDialog.getDialog();
    }
}
