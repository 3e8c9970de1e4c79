/*
 * Handles the delete task's outcome, reaching the fragment through deleteCallback.itemListener. On
 * success it shows a notice, removes the message from the adapter and dismisses the loading
 * dialog; on failure it shows the error text and dismisses the dialog.
 */
package reserve;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.dialog.MessageDialogs;

class DeleteResultCallback implements ResultTask.ResultListener<Boolean> {

    final DeleteConfirmCallback deleteCallback;

    DeleteResultCallback(DeleteConfirmCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    @Override
    public void onSuccess(Boolean success) {
        MessageDialogs.showMessage(deleteCallback.itemListener.fragment.requireContext(), "提示", "刪除成功").show();
        RoomMessageFragment.getAdapter(deleteCallback.itemListener.fragment).removeItem(deleteCallback.selectedMessage);
        RoomMessageFragment.getLoadingDialog(deleteCallback.itemListener.fragment).dismiss();
    }

    @Override
    public void onFail(String error) {
        MessageDialogs.showMessage(deleteCallback.itemListener.fragment.requireContext(), "錯誤提示", error).show();
        RoomMessageFragment.getLoadingDialog(deleteCallback.itemListener.fragment).dismiss();
    }
}
