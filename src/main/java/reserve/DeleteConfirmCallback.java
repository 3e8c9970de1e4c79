/*
 * Runs when the user confirms deleting a message: it shows the fragment's loading dialog, then
 * starts a ConnectTask for that Category, which reports back to DeleteResultCallback.
 */
package reserve;

import app.dialog.DialogHelper;

import chat2.Category;

import tasks.ConnectTask;

class DeleteConfirmCallback implements DialogHelper.OnActionListener {

    final ItemClickListener itemListener;
    final Category selectedMessage;

    DeleteConfirmCallback(ItemClickListener itemListener, Category selectedMessage) {
        this.itemListener = itemListener;
        this.selectedMessage = selectedMessage;
    }

    @Override
    public void onAction() {
        RoomMessageFragment.getLoadingDialog(itemListener.fragment).show();
        new ConnectTask(selectedMessage, new DeleteResultCallback(this)).start();
    }
}
