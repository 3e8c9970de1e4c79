package translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.state.GlobalState;
import app.translate.QrResponse;
import app.translate.TranslateQrTask;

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

/** The chat's translation tasks: a line's translation and the translation chat QR, each PUT with the driver's mid. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final AtomicReference<Object> out = new AtomicReference<>();
    private final AsyncTaskCallback callback = new AsyncTaskCallback() {
        @Override
        public void onSuccess(Object result) {
            out.set(result);
        }

        @Override
        public void onFail(String message) {
            out.set("fail:" + message);
        }
    };

    private Object await() {
        assertTrue(MainLoop.until(() -> out.get() != null));
        Object result = out.get();
        out.set(null);
        return result;
    }

    private Object translate() {
        new TranslateTask(RuntimeEnvironment.getApplication(), "Book", "W1", "hello", callback).execute();
        return await();
    }

    @Test
    public void putsTheTextAndGivesTheFirstTranslation() throws Exception {
        GlobalState.driverMid = "M1";
        backend.reply("{\"TargetTexts\":[\"你好\",\"x\"]}");
        assertEquals("你好", translate());

        JSONObject sent = new JSONObject(backend.body());
        assertEquals("PUT", backend.method());
        assertEquals("/api/v1/translate/text", backend.path());
        assertEquals("hello", sent.getJSONArray("Texts").getString(0));
        assertEquals("W1", sent.getString("Wid"));
        assertEquals("M1", sent.getString("Mid"));
        assertEquals("zh-TW", sent.getString("Target"));
    }

    @Test
    public void translationFailuresSayWhatWentWrong() {
        backend.status(503);
        assertEquals("fail:翻譯失敗(錯誤代碼503)", translate());
        backend.status(200).reply("{}");
        assertEquals("fail:回傳格式不符預期，請聯繫客服", translate());
        backend.stop();
        assertEquals("fail:請檢查是否有網路能力", translate());
    }

    @Test
    public void theQrReplyIsParsedOrGivesTheFormatMessage() throws Exception {
        GlobalState.driverMid = "M1";
        backend.reply("{\"data\":{\"qrCode\":\"QR1\",\"msg\":\"scan\",\"chat\":{\"wid\":\"W9\",\"toClient\":{},\"pubList\":[\"p\"],\"subList\":[]}}}");
        new TranslateQrTask(RuntimeEnvironment.getApplication(), callback).execute();
        QrResponse qr = (QrResponse) await();
        assertEquals("/api/v1/chat/translateQR", backend.path());
        assertEquals("M1", new JSONObject(backend.body()).getString("mid"));
        assertEquals("QR1", qr.getQrCode());
        assertEquals("W9", qr.getWid());

        backend.reply("{\"msg\":\"no\"}");
        new TranslateQrTask(RuntimeEnvironment.getApplication(), callback).execute();
        assertEquals("fail:回傳格式不符預期，請聯繫客服", await());
    }
}
