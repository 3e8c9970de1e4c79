package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.state.GlobalState;
import app.state.ServiceInfo;

import chat.MqttManager;
import chat2.Room;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/**
 * The friends page's two jobs on a friend's room: 推薦好友's row joins the friend (是否加入好友？), whose room is kept
 * under 好友 and its topic subscribed; a long press on a friend removes it (是否刪除好友？) unless the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendJoinRemoveTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();
    private FriendsFragment page;

    @After
    public void noFriendsLeft() {
        GlobalState.pendingMessages = new ArrayList<>();
    }

    private RecyclerView shown(Room... friends) throws Exception {
        GlobalState.routeList.add(new ServiceInfo(new JSONObject().put("svcId", "POST").put("svcName", "發文")
                .put("listKey", new JSONArray()).put("workrest", new JSONArray())));
        GlobalState.sessionIndex = 0;
        GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo("{\"apiKey\":\"key-M0001\"}"));
        GlobalState.pendingMessages = new ArrayList<>(Arrays.asList(friends));
        page = MainScreen.show(fixture.main(new Fragment()), new FriendsFragment());
        RecyclerView list = page.requireView().findViewById(R.id.userListRcv);
        assertTrue(MainLoop.until(() -> list.getChildCount() == friends.length));
        return list;
    }

    private static Dialog confirm(String message) {
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        MainScreen.tap(dialog, "確認");
        return dialog;
    }

    @Test
    public void joiningARecommendedFriendKeepsItsRoomAndSubscribesIt() throws Exception {
        RecyclerView list = shown();
        fixture.backend().answer("/ccMqtt/cgi.py36/get.do/midGetRecommendFriend",
                "{\"status\":\"OK\",\"userList\":[{\"name\":\"張美玲\",\"topic\":\"post/M0004\",\"other_client_id\":\"mid.M0004\"}]}");
        AtomicReference<String> joined = fixture.backend().answer("/openfire/addfriend", "{\"status\":1}");
        TabLayout segments = page.requireView().findViewById(R.id.segmentTabs);
        segments.getTabAt(1).select();
        assertTrue(MainLoop.until(() -> list.getChildCount() == 1));
        list.getChildAt(0).performClick();
        confirm("是否加入好友？");

        assertTrue(MainLoop.until(() -> GlobalState.pendingMessages.size() == 1));
        assertTrue(joined.get(), joined.get().contains("apiKey=key-M0001") && joined.get().contains("topic=post%2FM0004"));
        assertEquals("張美玲", ((Room) GlobalState.pendingMessages.get(0)).getName());
        assertFalse(FriendsFragment.getLoadingDialog(page).isShowing());
        Object manager = ReflectionHelpers.getStaticField(MqttManager.class, "instance");
        assertEquals(Collections.singletonList("chat/post/M0004/mid.M0004"), ReflectionHelpers.getField(manager, "topics"));
        segments.getTabAt(0).select();
        assertTrue(MainLoop.until(() -> list.getChildCount() == 1));
    }

    @Test
    public void aLongPressRemovesTheFriendUnlessTheServerRefuses() throws Exception {
        Room friend = new Gson().fromJson("{\"name\":\"李大華\",\"topic\":\"F1\",\"other_client_id\":\"mid.M0002\"}", Room.class);
        RecyclerView list = shown(friend);
        AtomicReference<String> removed = fixture.backend().answer("/openfire/deletefriend", "{\"status\":0,\"msg\":\"查無好友\"}");
        list.getChildAt(0).performLongClick();
        Dialog asked = confirm("是否刪除好友？");
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("後台無法取得資料", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertEquals(1, GlobalState.pendingMessages.size());
        assertTrue(removed.get(), removed.get().contains("topic=F1"));

        fixture.backend().answer("/openfire/deletefriend", "{\"status\":1}");
        ShadowDialog.getLatestDialog().dismiss();
        list.getChildAt(0).performLongClick();
        confirm("是否刪除好友？");
        assertTrue(MainLoop.until(() -> GlobalState.pendingMessages.isEmpty() && list.getAdapter().getItemCount() == 0));
    }

    @Test
    public void removingAFriendFoundByTheSearchBoxRemovesThatFriend() throws Exception {
        Room first = new Gson().fromJson("{\"name\":\"李大華\",\"topic\":\"F1\",\"other_client_id\":\"mid.M0002\"}", Room.class);
        Room second = new Gson().fromJson("{\"name\":\"王小明\",\"topic\":\"F2\",\"other_client_id\":\"mid.M0003\"}", Room.class);
        RecyclerView list = shown(first, second);
        fixture.backend().answer("/openfire/deletefriend", "{\"status\":1}");
        ((android.widget.EditText) page.requireView().findViewById(R.id.userSearchEditText)).setText("小明");
        assertTrue(MainLoop.until(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1));
        list.getChildAt(0).performLongClick();
        confirm("是否刪除好友？");
        assertTrue(MainLoop.until(() -> GlobalState.pendingMessages.size() == 1));
        assertEquals(Collections.singletonList(first), GlobalState.pendingMessages);
    }
}
