package app.drv.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The message screen's calls: read, answer, delete, and the list the server wants deleted. */
@RunWith(RobolectricTestRunner.class)
public class MessageTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final Object[] result = new Object[1];

    private ResultTask.ResultListener<Object> listener() {
        result[0] = null;
        return new ResultTask.ResultListener<Object>() {
            @Override
            public void onSuccess(Object value) {
                result[0] = value;
            }

            @Override
            public void onFail(String errorMessage) {
                result[0] = "fail:" + errorMessage;
            }
        };
    }

    @Test
    public void firstReadPostsTheMessageAndHandsOnTheAnswer() {
        backend.reply("{\"ans\":\"已讀\"}");
        new FirstReadMsgTask("77", listener()).execute();
        MainLoop.until(() -> result[0] != null);
        assertEquals("", result[0]);
        assertEquals("/ReadMsgApi/FirstReadMsg.ashx", backend.path());
        assertTrue(backend.body().contains("send_msg_to_drv_sn=77"));
    }

    @Test
    public void answerIsReturnedWholeAndARefusalCarriesTheServersText() {
        backend.reply("{\"answer\":\"OK\"}");
        new ReturnMsgAnswerTask("78", listener()).execute();
        MainLoop.until(() -> result[0] != null);
        assertEquals("OK", ((JSONObject) result[0]).optString("answer"));
        assertEquals("/GetReturnMsgAnswerApi/GetReturnMsgAnswer.ashx", backend.path());

        backend.status(500).reply("{\"err_msg\":\"訊息已過期\"}");
        new ReturnMsgAnswerTask("78", listener()).execute();
        MainLoop.until(() -> result[0] != null);
        assertEquals("fail:訊息已過期", result[0]);
    }

    @Test
    public void deleteSendsTheNumbersAndAnUnreadableReplyIsAFormatError() {
        backend.reply("{}");
        new DeleteMsgTask("1,2", listener()).execute();
        MainLoop.until(() -> result[0] != null);
        assertEquals("", result[0]);
        assertTrue(backend.body().contains("send_msg_to_drv_sn_arr=1%2C2"));

        backend.reply("not json");
        new DeleteMsgTask("1,2", listener()).execute();
        MainLoop.until(() -> result[0] != null);
        assertEquals("fail:格式錯誤", result[0]);
    }

    @Test
    public void theListToDeleteComesBackAsText() {
        backend.reply("{\"delete_msg_list\":[12,\"13\"]}");
        new NeedDeleteMsgTask("B001", listener()).execute();
        MainLoop.until(() -> result[0] != null);
        assertEquals(new ArrayList<>(Arrays.asList("12", "13")), result[0]);
        assertTrue(backend.body().contains("mid=B001"));
    }
}
