package app.translate;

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

/** The translation chat QR: PUT with the driver's mid, the reply parsed into a QrResponse, else a message. */
@RunWith(RobolectricTestRunner.class)
public class TranslateQrTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private Object run() {
        AtomicReference<Object> out = new AtomicReference<>();
        new TranslateQrTask(RuntimeEnvironment.getApplication(), new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                out.set(result);
            }

            @Override
            public void onFail(String message) {
                out.set(message);
            }
        }).execute();
        assertTrue(MainLoop.until(() -> out.get() != null));
        return out.get();
    }

    @Test
    public void putsTheMidAndParsesTheQr() throws Exception {
        GlobalState.routeId = "M1";
        backend.reply("{\"data\":{\"qrCode\":\"QR1\",\"msg\":\"scan\",\"chat\":{\"wid\":\"W9\",\"toClient\":{\"username\":\"u\"},\"pubList\":[\"p\"],\"subList\":[]}}}");
        QrResponse qr = (QrResponse) run();

        assertEquals("PUT", backend.method());
        assertEquals("/api/v1/chat/translateQR", backend.path());
        assertEquals("M1", new JSONObject(backend.body()).getString("mid"));
        assertEquals("QR1", qr.getQrCode());
        assertEquals("W9", qr.getWid());
        assertEquals("p", qr.getPubList().get(0));
    }

    @Test
    public void aReplyWithoutDataGivesTheFormatMessage() {
        backend.reply("{\"msg\":\"no\"}");
        assertEquals("回傳格式不符預期，請聯繫客服", run());
    }
}
