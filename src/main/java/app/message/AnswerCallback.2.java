package app.message;

import app.log.BulletinMessageDao;

import app.model.BulletinMessageDetail;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import org.json.JSONObject;

/**
 * Handles the outcome of an answer request. The bulletin detail is always opened afterwards,
 * whether the request succeeded or failed.
 */
class AnswerCallback implements ResultTask.ResultListener {

    final MessageTabsFragment owner;
    final BulletinMessageDao dao;
    final String bulletinId;
    final BulletinMessageDetail detail;

    AnswerCallback(MessageTabsFragment owner, BulletinMessageDao dao, String bulletinId, BulletinMessageDetail detail) {
        this.owner = owner;
        this.dao = dao;
        this.bulletinId = bulletinId;
        this.detail = detail;
    }

    public void handleAnswer(JSONObject json) {
        String ans = json.optString("ans");
        boolean isAns = json.optBoolean("is_ans");
        // The answer is stored and set on the detail only when "is_ans" is true. A missing key
        // reads as false, so nothing is saved.
        if (isAns) {
            dao.saveAnswer(bulletinId, ans);
            detail.setAnswer(true, ans);
        }
        // 公告資料畫面
        owner.showDetail(detail);
    }

    @Override
    public void onSuccess(Object object) {
        handleAnswer((JSONObject) object);
    }

    @Override
    public void onFail(String message) {
        owner.showDetail(detail);
    }
}
