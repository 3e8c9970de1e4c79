package app.renralor;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.event.EventMessage;

import org.json.JSONObject;

import app.net2.JsonMessages;

/**
 * Popup without its own view that reports the pressed key as a "PP" command with popupType.
 */
public class SilentKeyPopup extends DphPopup {

   // 构造器，初始化对象
   public SilentKeyPopup(DphPopupActivity activity, DphTaskManager taskManager, JSONObject jsonArg) {
      super(activity, taskManager, jsonArg);
      // Always empty here, whatever the base constructor set.
      giveUpLabel = "";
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
      closeActivity();
      // Posted after closeActivity, unlike PlainKeyPopup, which posts first.
      EventBus.getDefault().post(new EventMessage(JsonMessages.buildTypedCommand("PP", "" + type, popupType)));
   }
}
