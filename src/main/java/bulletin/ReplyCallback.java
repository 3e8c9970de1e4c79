/*
 * Handles the reply post's outcome. On success it saves the detail's current answer in the
 * bulletin store under its serial, dismisses the dialog and goes back, then shows a success
 * message. On failure it dismisses the dialog and shows a retry message, and the detail screen
 * stays open.
 */
package bulletin;

import app.dialog.MessageDialogs;

import app.log.BulletinMessageDao;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

class ReplyCallback implements ResultTask.ResultListener {

    final MessageDetailFragment fragment;

    ReplyCallback(MessageDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * It saves whatever getAnswer holds now; the server's result string is not used.
     */
    public void onResult(String result) {
        BulletinMessageDao.getInstance(fragment.activity).saveAnswer(
            fragment.message.getItem().getSn(),
            fragment.message.getAnswer()
        );
        fragment.dismissDialog();
        // Going back before showing the dialog makes the success message appear over the previous
        // screen.
        fragment.activity.goBack();
        MessageDialogs.showMessage(fragment.activity, "成功", "訊息回覆成功").show();
    }

    @Override
    public void onSuccess(Object result) {
        onResult((String) result);
    }

    @Override
    public void onFail(String reason) {
        fragment.dismissDialog();
        MessageDialogs.showMessage(fragment.activity, "失敗", "請稍後再嘗試").show();
    }
}
