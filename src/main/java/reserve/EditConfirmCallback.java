package reserve;

import app.dialog.DialogHelper;

import chat2.Category;

/**
 * Opens the editor from the option dialog. showEditorFragment marks the list for reload.
 */
class EditConfirmCallback implements DialogHelper.OnActionListener {

    final ItemClickListener itemListener;

    EditConfirmCallback(ItemClickListener itemListener, Category selectedMessage) {
        this.itemListener = itemListener;
    }

    @Override
    public void onAction() {
        RoomMessageFragment.openEditor(itemListener.fragment, null);
    }
}
