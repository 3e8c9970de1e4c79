/*
 * Finishes an answer fetch for one bulletin detail and then opens that detail. The constructor
 * used sets the mode. The list form keeps fragment and item and saves through the fragment's
 * repository. The tabs form keeps owner, dao and bulletinId. onSuccess and onFail choose the path
 * by whether fragment is null.
 */
package app.message;

import app.log.BulletinMessageDao;
import app.bulletin.BulletinItem;
import app.bulletin.BulletinMessageDetail;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import org.json.JSONObject;

/**
 * Handles a bulletin's answer fetch, for the bulletin list (BulletinFragment) or the message tabs
 * (MessageTabsFragment). The detail opens on success and on failure alike, and the answer is saved
 * only when the reply sets is_ans.
 */
class AnswerCallback implements ResultTask.ResultListener<JSONObject> {
    /**
     * Non-null only in the list form; this null check is the mode switch read by onSuccess and
     * onFail.
     */
    final BulletinFragment fragment;
    final BulletinItem item;
    final MessageTabsFragment owner;
    final BulletinMessageDao dao;
    final String bulletinId;
    final BulletinMessageDetail detail;

    AnswerCallback(BulletinFragment fragment, BulletinItem item, BulletinMessageDetail detail) {
        this.fragment = fragment;
        this.item = item;
        this.detail = detail;
        this.owner = null;
        this.dao = null;
        this.bulletinId = null;
    }

    AnswerCallback(MessageTabsFragment owner, BulletinMessageDao dao, String bulletinId, BulletinMessageDetail detail) {
        this.owner = owner;
        this.dao = dao;
        this.bulletinId = bulletinId;
        this.detail = detail;
        this.fragment = null;
        this.item = null;
    }

    /**
     * Missing keys fall back to the optX defaults, so a reply without is_ans opens the detail
     * unchanged.
     */
    public void onResult(JSONObject json) {
        String answer = json.optString("ans");
        boolean isAns = json.optBoolean("is_ans");

        if (isAns) {
            // The answer is stored under the item's sn and then copied into detail, so the opened
            // detail and the stored row hold the same answer.
            BulletinFragment.getRepository(this.fragment).saveAnswer(this.item.getSn(), answer);
            this.detail.setAnswer(isAns, answer);
        }

        BulletinFragment.onAnswerComplete(this.fragment, this.detail);
    }

    /**
     * Same steps as onResult for the tabs form: the answer is stored under bulletinId through the
     * given dao, and owner shows the detail.
     */
    public void handleAnswer(JSONObject json) {
        String ans = json.optString("ans");
        boolean isAns = json.optBoolean("is_ans");
        if (isAns) {
            dao.saveAnswer(bulletinId, ans);
            detail.setAnswer(true, ans);
        }
        // 公告資料畫面
        owner.showDetail(detail);
    }

    @Override
    public void onSuccess(JSONObject json) {
        if (fragment != null)
            onResult(json);
        else
            handleAnswer(json);
    }

    @Override
    public void onFail(String message) {
        // A failed fetch still opens the detail, just without an answer.
        if (fragment != null)
            BulletinFragment.onAnswerComplete(this.fragment, this.detail);
        else
            owner.showDetail(detail);
    }
}
