package app.renralor;

import app.state.GlobalState;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import app.event.EventMessage;

import org.json.JSONObject;

import app.net2.JsonMessages;

public class VoiceKeyPopup extends DphPopup {

   // 构造器，初始化对象
   public VoiceKeyPopup(DphPopupActivity activity, DphTaskManager taskManager, JSONObject jsonObject) {
      super(activity, taskManager, jsonObject);
   }

   // 空实现
   @Override
   public void resetAndClose() {
   }

   @Override
   public boolean canDismiss() {
      // Can be dismissed only while the order stage is busy.
      return GlobalState.isOrderStageBusy();
   }

   // 根据标志播放弹窗提示音
   @Override
   public void createView(Context context) {
      EventBus bus = EventBus.getDefault();
      // Plays only when the timeout exceeds 300 and the stage is busy. babyFlag must be non-null;
      // any value other than "0" or "1" gets the third beep.
      if (timeoutSeconds > 300 && GlobalState.isOrderStageBusy()) {
         if (babyFlag.equals("0")) {
            bus.post(new EventMessage(JsonMessages.dphCommand("PLAY_POPUP_VOICE", "beep_5671_160")));
         } else if (babyFlag.equals("1")) {
            bus.post(new EventMessage(JsonMessages.dphCommand("PLAY_POPUP_VOICE", "beep_1234567_1")));
         } else {
            bus.post(new EventMessage(JsonMessages.dphCommand("PLAY_POPUP_VOICE", "beep_3456_160")));
         }
      }
   }

   // 停止播放语音
   public void stopVoice() {
      EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("STOP_POPUP_VOICE", "")));
   }

   // 执行按钮动作，发送结果并关闭弹窗，停止语音
   @Override
   public synchronized void performAction(int type) {
      // The voice stops only after the "PP" command with serviceId is posted, and the activity
      // closes last.
      stopCountdown();
      onReady();
      EventBus.getDefault().post(new EventMessage(
            JsonMessages.buildServiceCommand("PP", "" + type, popupType, serviceId)));
      stopVoice();
      closeActivity();
   }
}
