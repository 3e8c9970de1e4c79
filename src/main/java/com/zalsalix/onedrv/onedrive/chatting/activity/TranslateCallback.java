package com.zalsalix.onedrv.onedrive.chatting.activity;

import app.chat.MessageItem;
import chat.store.ChatDatabase;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

/**
 * Stores a translation as the item's extra, saves it for the current room and shows it. Failures
 * change nothing.
 */
class TranslateCallback implements AsyncTaskCallback {
    final ChatActivity activity;
    final MessageItem item;

    TranslateCallback(ChatActivity activity, MessageItem item) {
        this.activity = activity;
        this.item = item;
    }

    public void applyTranslation(String msg) {
        item.setExtra(msg);

        ChatDatabase db = new ChatDatabase(activity.getApplication());
        db.open();
        db.updateMsgTranslate(activity.getWid2(), ChatActivity.isAgent(), item.getText(), msg);
        db.close();

        item.setContent(msg);
        activity.messageList.update(item);
    }

    @Override
    public void onSuccess(Object result) {
        applyTranslation((String)result);
    }

    @Override
    public void onFail(String message) {

    }
}
