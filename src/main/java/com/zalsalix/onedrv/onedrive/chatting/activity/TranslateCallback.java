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

    public void applyTranslation(String translation) {
        item.setExtra(translation);

        ChatDatabase db = new ChatDatabase(activity.getApplication());
        db.open();
        db.updateMsgTranslate(activity.getCurrentWid(), ChatActivity.isAgent(), item.getText(), translation);
        db.close();

        item.setContent(translation);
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
