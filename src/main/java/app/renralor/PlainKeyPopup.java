package app.renralor;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.event.EventMessage;

import org.json.JSONObject;

import app.net2.JsonMessages;

/**
 * Popup without its own view; the result goes out as a "PP" command with popupType.
 */
public class PlainKeyPopup extends DphPopup {
   // 构造器，初始化对象
   public PlainKeyPopup(DphPopupActivity activity, DphTaskManager taskManager, JSONObject jsonArg) {
      super(activity, taskManager, jsonArg);
   }

   // 空实现
   @Override
   public void resetAndClose() {
   }

   // 创建视图（空实现）
   @Override
   public void createView(Context context) {
   }

   // 执行按钮动作，发送结果并关闭弹窗
   @Override
   public synchronized void performAction(int type) {
      stopCountdown();
      onReady();
      // Posted before closeActivity, so the result goes out before the popup closes.
      EventBus.getDefault().post(new EventMessage(JsonMessages.buildTypedCommand("PP", "" + type, popupType)));
      closeActivity();
   }
}
