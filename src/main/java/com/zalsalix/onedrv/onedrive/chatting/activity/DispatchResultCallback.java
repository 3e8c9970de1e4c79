package com.zalsalix.onedrv.onedrive.chatting.activity;

import app.dialog.DispatchDialog;
import app.dialog.MessageDialogs;
import app.phonecall.BookPhoneRequest;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

/**
 * Shows the dispatch result. The result must be a BookPhoneResult, or the cast throws
 * ClassCastException.
 */
class DispatchResultCallback implements AsyncTaskCallback {
    final ChatActivity activity;
    DispatchResultCallback(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        showResult((BookPhoneRequest.BookPhoneResult)result);
    }

    public void showResult(BookPhoneRequest.BookPhoneResult result) {
        DispatchDialog dialog = new DispatchDialog(activity, result);
        dialog.getDialog().show();
    }

    /**
     * The failure text is ignored and a generic try-later notice is shown.
     */
    @Override
    public void onFail(String message) {
        MessageDialogs.showMessageWithLabel(activity,
                "錯誤提示", "請稍後再試", "確定").show();
    }
}
