package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.state.GlobalState;

import chat2.Category;
import chat2.Room;

import com.google.gson.Gson;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/**
 * The tasks of a friend's room ask the chat server about the room they were built with (its topic, the driver's API
 * key, a page of 10 from the offset) and read its answer under status 1: a list, the admin flag, the server's message;
 * any other status fails with the server's msg.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @After
    public void reset() {
        GlobalState.resetState();
    }

    @Test
    public void eachAsksAboutItsRoomAndReadsTheAnswerUnderStatusOne() throws Exception {
        GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo("{\"apiKey\":\"key-M0001\"}"));
        GlobalState.driverMid = "M0001";
        Room room = new Gson().fromJson("{\"name\":\"李大華\",\"topic\":\"F1\"}", Room.class);
        backend.reply("{\"status\":1,\"isAdmin\":true,\"msg\":\"新增成功\",\"userList\":[{\"name\":\"王小明\"}],"
                + "\"msgList\":[{\"phoneLocal\":\"2\",\"addressLocal\":\"站務公告\"}]}");
        String[] paths = {"queryroommembers", "queryblacklist", "querymanagedmembers", "queryroommsg", "queryroomadmin",
                "addroommember", "addblacklist", "addroommsg"};
        ResultTask[] tasks = {new LoadFriendsTask(room, 20, null), new LoadGroupsTask(room, 20, null),
                new LoadHistoryTask(room, 20, null), new LoadNearbyTask(room, null), new UserIdTask(room, null),
                new LogoutTask(room, "M0003", null), new ReportTask(room, "M0005", null),
                new RegisterTask(room, "今日出車", "A組", "3", "今日出車 12 輛", null)};
        Object[] read = new Object[tasks.length];
        for (int i = 0; i < tasks.length; i++) {
            read[i] = tasks[i].run();
            assertEquals("/openfire/" + paths[i], backend.path());
            assertTrue(backend.body(), backend.body().contains("topic=F1"));
        }
        assertTrue(backend.body(), backend.body().contains("type=3"));
        assertEquals("王小明", ((Room) ((ArrayList) read[2]).get(0)).getName());
        new LoadGroupsTask(room, 20, null).run();
        assertTrue(backend.body(), backend.body().contains("offset=20") && backend.body().contains("pageSize=10"));
        assertEquals("站務公告", ((Category) ((ArrayList) read[3]).get(0)).getAddressLocal());
        assertEquals(true, read[4]);
        assertEquals("新增成功", read[7]);

        backend.reply("{\"status\":0,\"msg\":\"查無此司機\"}");
        try {
            new ReportTask(room, "M0009", null).run();
            fail();
        } catch (RuntimeException refused) {
            assertEquals("查無此司機", refused.getMessage());
        }
    }
}
