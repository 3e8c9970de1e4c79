package app.drv.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bulletin.BulletinMessage;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The bulletin list as the message screen first opens it: mid and max_sn posted, msg_list parsed, or the error text. */
@RunWith(RobolectricTestRunner.class)
public class FirstOpenMsgTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final Object[] result = new Object[1];

    private void open(String reply) {
        backend.reply(reply);
        result[0] = null;
        new FirstOpenMsgTask("B001", "", new ResultTask.ResultListener<ArrayList<BulletinMessage>>() {
            @Override
            public void onSuccess(ArrayList<BulletinMessage> list) {
                result[0] = list;
            }

            @Override
            public void onFail(String errorMessage) {
                result[0] = errorMessage;
            }
        }).execute();
        MainLoop.until(() -> result[0] != null);
    }

    @Test
    public void postsTheDriverAndParsesEveryMessage() {
        open("{\"msg_list\":[{\"sn\":\"7\",\"msg\":\"年終檢驗\"},{\"sn\":\"8\",\"msg\":\"路線調整\"}]}");

        ArrayList<?> list = (ArrayList<?>) result[0];
        assertEquals(2, list.size());
        assertEquals("年終檢驗", ((BulletinMessage) list.get(0)).getMsg());
        assertEquals("/GetMsgApi/GetFirstOpenMsg.ashx", backend.path());
        assertTrue(backend.body().contains("mid=B001"));
        assertTrue(backend.body().contains("max_sn="));
    }

    @Test
    public void replyWithoutAListIsAFormatError() {
        open("{\"status\":\"ERR\"}");
        assertEquals("格式錯誤", result[0]);
    }
}
