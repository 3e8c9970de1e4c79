/*
 * Handles the result of the QR request that LogFragment's refresh button starts. On success it
 * stores the chat room in ChatDatabase, subscribes to the response's MQTT topics, and shows the
 * fragment's QR dialog. On failure it shows an error message. Every path ends by posting false to
 * loadingLiveData, which dismisses the loading dialog.
 */
package app.message;

import android.app.Dialog;

import app.dialog.MessageDialogs;

import app.state.GlobalState;

import app.translate.QrResponse;

import chat.ChatUtils;
import chat.MqttManager;

import chat.store.ChatDatabase;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatFileItem;

class InviteCallback implements AsyncTaskCallback<QrResponse> {

    final LogFragment fragment;

    InviteCallback(LogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(QrResponse response) {
        // If the fragment is detached, nothing is stored or subscribed; only the loading state is
        // cleared.
        if (fragment.getActivity() == null) {
            fragment.loadingLiveData.postValue(false);
            return;
        }

        // 存入 mqttUrl/sub/pub
        ChatDatabase db = new ChatDatabase(fragment.getActivity());
        // The database is opened here and closed right after saveRoom.
        db.open();

        ChatFileItem item = new ChatFileItem();
        item.setLocalPath(response.getWid());
        item.setSelected(false);
        item.setDescription(response.getUsername());
        item.setSize(System.currentTimeMillis());
        item.setRemoteId(ChatUtils.joinWithComma(response.getPubList()));
        item.setCachePath("2");
        item.setUrl(ChatUtils.joinWithComma(response.getSubList()));
        item.setName("2");
        item.setExtension(response.getUsername());
        item.setType(4);
        item.setFileName("DrvCusSessionChat");
        // The room expiry is the server expiry minus the drop-off expiry, clamped at zero. For
        // example, 600 − 120 = 480 s gives a timestamp of now + 480000 ms, while 60 − 120 clamps
        // to 0 and gives a timestamp of now.
        int roomExpireSecs = response.getExpireSeconds() -
                GlobalState.getMqttInfo().getOff_car_expire_secs();
        if (roomExpireSecs < 0) {
            roomExpireSecs = 0;
        }
        // The 1000L multiplier makes the product a long, so large second counts do not overflow
        // int.
        item.setTimestamp(System.currentTimeMillis() + (roomExpireSecs * 1000L));
        // 開始訂閱
        MqttManager.getInstance().subscribeAll(response.getSubList());
        db.saveRoom(item);
        db.close();
        Dialog dialog = fragment.buildQrDialog(response);
        // buildQrDialog returns null when the fragment is detached or QR encoding fails, so the
        // dialog is shown only when one was built.
        if (dialog != null) {
            dialog.show();
        }
        fragment.loadingLiveData.postValue(false);
    }

    @Override
    public void onFail(String msg) {
        // The error dialog needs an activity, but the loading state is cleared either way.
        if (fragment.getActivity() != null) {
            MessageDialogs.showMessage(
                    fragment.getActivity(),
                    "錯誤",
                    msg
            ).show();
        }
        fragment.loadingLiveData.postValue(false);
    }

}
