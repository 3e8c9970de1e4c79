/*
 * Opens the editor on the chosen Category via RoomMessageFragment.openEditor, which also flags the
 * list for reload on the next onResume.
 */
package reserve;

import app.dialog.DialogHelper;

import chat2.Category;

class EditConfirmCallback implements DialogHelper.OnActionListener {

    final ItemClickListener itemListener;
    private final Category selectedMessage;

    EditConfirmCallback(ItemClickListener itemListener, Category selectedMessage) {
        this.itemListener = itemListener;
        this.selectedMessage = selectedMessage;
    }

    @Override
    public void onAction() {
        RoomMessageFragment.openEditor(itemListener.fragment, selectedMessage);
    }
}
