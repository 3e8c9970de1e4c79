package app.drv.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/** PostFormTask posts its params as a form (to the app.backend server) and reports success, or the server's err_msg. */
@RunWith(RobolectricTestRunner.class)
public class PostFormTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private String[] post(HashMap<String, String> params) throws InterruptedException {
        return post(backend.url("/form"), params);
    }

    private String[] post(String url, HashMap<String, String> params) throws InterruptedException {
        String[] result = new String[2];
        new PostFormTask(url, params, new ResultTask.ResultListener<String>() {
            @Override
            public void onSuccess(String obj) {
                result[0] = "ok";
            }

            @Override
            public void onFail(String errorMessage) {
                result[0] = "fail";
                result[1] = errorMessage;
            }
        }).execute();
        long deadline = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void postsEveryParamAndReportsSuccess() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("mid", "B001");
        params.put("sn", "42");

        String[] result = post(params);

        assertEquals("ok", result[0]);
        assertTrue(backend.body().contains("mid=B001"));
        assertTrue(backend.body().contains("sn=42"));
    }

    @Test
    public void theCodesHostGoesToTheBackendSetting() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("ans", "出席");

        assertEquals("ok", post("https://msgapi.example/ReturnMsgAnswerApi/ReturnMsgAnswer.ashx", params)[0]);
        assertEquals("/ReturnMsgAnswerApi/ReturnMsgAnswer.ashx", backend.path());
    }

    @Test
    public void reportsTheServersErrorTextOrTheFormatError() throws Exception {
        backend.status(400).reply("{\"err_msg\":\"訊息不存在\"}");
        assertEquals("訊息不存在", post(new HashMap<>())[1]);

        backend.reply("not json");
        assertEquals("格式錯誤", post(new HashMap<>())[1]);
    }
}
