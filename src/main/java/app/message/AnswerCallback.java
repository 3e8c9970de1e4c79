package app.message;

import app.model.BulletinItem;
import app.model.BulletinMessageDetail;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import org.json.JSONObject;

/**
 * Handles a bulletin's answer fetch. The detail opens on success and on failure alike, and the
 * answer is saved only when the reply sets is_ans.
 */
class AnswerCallback implements ResultTask.ResultListener<JSONObject> {
    final BulletinFragment fragment;
    final BulletinItem item;
    final BulletinMessageDetail detail;

    AnswerCallback(BulletinFragment fragment, BulletinItem item, BulletinMessageDetail detail) {
        this.fragment = fragment;
        this.item = item;
        this.detail = detail;
    }

    public void onResult(JSONObject json) {
        // Missing keys yield "" and false, so a reply without is_ans counts as unanswered.
        String answer = json.optString("ans");
        boolean is_ans = json.optBoolean("is_ans");

        if (is_ans) {
            BulletinFragment.getRepository(this.fragment).saveAnswer(this.item.getSn(), answer);
            this.detail.setAnswer(is_ans, answer);
        }

        BulletinFragment.onAnswerComplete(this.fragment, this.detail);
    }

    public void onFail(String message) {
        BulletinFragment.onAnswerComplete(this.fragment, this.detail);
    }
}
