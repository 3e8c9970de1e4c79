/*
 * Handles the reply to an answer lookup for one bulletin. If the JSON says an answer exists, it
 * stores the answer text in the list fragment's message store under the item's serial and sets it
 * on the detail. It then opens the detail screen. A failed lookup still opens the detail, with
 * whatever answer it already held.
 */
package bulletin;

import app.bulletin.BulletinItem;
import app.bulletin.BulletinMessageDetail;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import org.json.JSONObject;

class AnswerCallback implements ResultTask.ResultListener {

    final BulletinListFragment fragment;
    final BulletinItem item;
    final BulletinMessageDetail detail;

    AnswerCallback(BulletinListFragment fragment, BulletinItem item, BulletinMessageDetail detail) {
        this.fragment = fragment;
        this.item = item;
        this.detail = detail;
    }

    /**
     * optString gives "" and optBoolean gives false when a key is missing, so a reply without
     * "is_ans" leaves the stored answer unchanged.
     */
    public void onResult(JSONObject result) {
        String reply = result.optString("ans");
        boolean isAns = result.optBoolean("is_ans");

        if (isAns) {
            fragment.messageStore.saveAnswer(item.getSn(), reply);
            detail.setAnswer(true, reply);
        }
        fragment.openMessageDetail(detail);
    }

    @Override
    public void onSuccess(Object result) {
        onResult((JSONObject) result);
    }

    @Override
    public void onFail(String reason) {
        fragment.openMessageDetail(detail);
    }
}
