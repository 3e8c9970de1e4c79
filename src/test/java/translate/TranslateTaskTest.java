package translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** A chat line's translation: PUT with scope, wid, text and mid; the first target text comes back, else a message. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private String run() {
        AtomicReference<String> out = new AtomicReference<>();
        new TranslateTask(RuntimeEnvironment.getApplication(), "Book", "W1", "hello", new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                out.set("ok:" + result);
            }

            @Override
            public void onFail(String message) {
                out.set("fail:" + message);
            }
        }).execute();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void putsTheTextAndGivesTheFirstTranslation() throws Exception {
        GlobalState.routeId = "M1";
        backend.reply("{\"TargetTexts\":[\"你好\",\"x\"]}");
        assertEquals("ok:你好", run());

        JSONObject sent = new JSONObject(backend.body());
        assertEquals("PUT", backend.method());
        assertEquals("/api/v1/translate/text", backend.path());
        assertEquals("hello", sent.getJSONArray("Texts").getString(0));
        assertEquals("W1", sent.getString("Wid"));
        assertEquals("Book", sent.getString("Scope"));
        assertEquals("M1", sent.getString("Mid"));
        assertEquals("zh-TW", sent.getString("Target"));
    }

    @Test
    public void failuresSayWhatWentWrong() {
        backend.status(503);
        assertEquals("fail:翻譯失敗(錯誤代碼503)", run());

        backend.status(200).reply("{}");
        assertEquals("fail:回傳格式不符預期，請聯繫客服", run());

        backend.stop();
        assertEquals("fail:請檢查是否有網路能力", run());
    }
}
