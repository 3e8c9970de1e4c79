package app.skill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/** SkillOptionsTask loads the driver's skill options, or reports why it could not. */
@RunWith(RobolectricTestRunner.class)
public class SkillOptionsTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final Object[] outcome = new Object[1];

    @After
    public void reset() {
        GlobalState.resetState();
    }

    private Object load() throws InterruptedException {
        outcome[0] = null;
        new SkillOptionsTask(new ResultTask.ResultListener<Object>() {
            @Override
            public void onSuccess(Object obj) {
                outcome[0] = obj;
            }

            @Override
            public void onFail(String errorMessage) {
                outcome[0] = errorMessage;
            }
        }).execute();
        long deadline = System.currentTimeMillis() + 5000;
        while (outcome[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    @Test
    public void optionsComeBackAsASkillList() throws Exception {
        GlobalState.driverMid = "M7";
        backend.reply("{\"title_memo\":\"可複選\",\"skill_list\":[{\"cattype\":\"lang\",\"desc\":\"語言\","
                + "\"options\":[{\"item\":\"英語\",\"val\":\"en\"}]}]}");

        SkillList skills = (SkillList) load();

        assertEquals("可複選", skills.getTitleMemo());
        assertEquals(1, skills.getSkills().size());
        assertEquals("M7", new JSONObject(backend.body()).getString("mid"));
        assertEquals("PUT", backend.method());
    }

    @Test
    public void anIncompleteReplyAndANetworkFailureGiveTheirOwnMessages() throws Exception {
        backend.reply("{\"skill_list\":[{\"options\":[{\"item\":\"英語\"}]}],\"title_memo\":\"\"}");
        assertEquals("未預期錯誤", load());

        backend.stop();
        assertEquals("請檢查網路", load());
    }
}
