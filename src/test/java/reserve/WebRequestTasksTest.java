package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.net2.PrefsHelper;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testsupport.LocalBackend;

/** The web page's "API" mode and the help page: the JSON is sent and the page text comes back. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestTasksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final LocalBackend backend = new LocalBackend().reply("<html>頁面</html>");

    private static AsyncTaskCallback into(AtomicReference<Object> got) {
        return new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                got.set(result);
            }

            @Override
            public void onFail(String message) {
                got.set("fail:" + message);
            }
        };
    }

    private static void settle(AtomicReference<Object> got) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (got.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void apiPagePostsTheParametersAndHandsBackTheHtml() throws Exception {
        AtomicReference<String> seen = backend.answer("/page", "<html>頁面</html>");
        AtomicReference<Object> got = new AtomicReference<>();
        new PaymentRequestTask(context, "https://pay.example/page", new JSONObject().put("mid", "M1"), into(got)).execute();
        settle(got);

        assertEquals("<html>頁面</html>", got.get());
        assertEquals("/page {\"mid\":\"M1\"}", seen.get());
    }

    @Test
    public void helpPageGoesToTheStoredUrl() throws Exception {
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "helpWebUrl", "https://help.example/web");
        AtomicReference<String> seen = backend.answer("/web", "<html>頁面</html>");
        AtomicReference<Object> got = new AtomicReference<>();
        new HelpUrlTask(context, new JSONObject().put("q", "1"), into(got)).execute();
        settle(got);

        assertEquals("<html>頁面</html>", got.get());
        assertEquals("/web {\"q\":\"1\"}", seen.get());
    }

    @Test
    public void helpPageWithoutStoredUrlSendsNothing() throws Exception {
        AtomicReference<Object> got = new AtomicReference<>();
        new HelpUrlTask(context, new JSONObject(), into(got)).execute();
        Thread.sleep(200);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertNull(got.get());
        assertEquals(0, backend.hits());
    }
}
