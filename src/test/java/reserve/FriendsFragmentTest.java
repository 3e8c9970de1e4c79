package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.log.MessageDao;
import app.state.GlobalState;
import app.state.ServiceInfo;

import chat2.ChatMessage;
import chat2.Room;

import com.google.gson.Gson;

import com.google.android.material.tabs.TabLayout;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/**
 * The friends page, as HomeTabsFragment picks it for a POST service: the service's name, the rooms (a row shows the
 * room's newest stored message) filtered by the search box, and the second segment asking the server for recommended
 * friends (a refusal warns).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {
    private static final String PATH = "/ccMqtt/cgi.py36/get.do/midGetRecommendFriend";

    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static String subtitle(RecyclerView list, int position) {
        // A row is made and bound as the list would.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(new FrameLayout(list.getContext()), 0);
        list.getAdapter().bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(R.id.chat_room_subtitle)).getText().toString();
    }

    @Test
    public void theRoomsFilterAndTheSecondSegmentFetchesFriends() throws Exception {
        MainActivity main = fixture.main(new Fragment());
        GlobalState.routeList.add(new ServiceInfo(new JSONObject().put("svcId", "POST").put("svcName", "好友")
                .put("listKey", new JSONArray()).put("workrest", new JSONArray())));
        GlobalState.sessionIndex = 0;
        GlobalState.pendingMessages.add(new Gson().fromJson("{\"name\":\"阿明\",\"topic\":\"post/g1\"}", Room.class));
        GlobalState.pendingMessages.add(new Room("小華"));
        MessageDao store = new MessageDao(main).open();
        store.insertMessage("post/g1", ChatMessage.createTextMessage("晚點到"));
        store.close();
        // Shown as the home tabs would pick it; their layout's tabContent is a plain View, so not inside them.
        FriendsFragment friends = MainScreen.show(main, new FriendsFragment());
        View view = friends.requireView();
        assertEquals("好友", ((TextView) view.findViewById(R.id.pageTitle)).getText().toString());
        RecyclerView list = view.findViewById(R.id.userListRcv);
        assertEquals(2, list.getAdapter().getItemCount());
        // Each room's row shows its newest stored message.
        assertEquals("晚點到", subtitle(list, 0));
        assertEquals("", subtitle(list, 1));
        ((EditText) view.findViewById(R.id.userSearchEditText)).setText("明");
        assertTrue(MainLoop.until(() -> list.getAdapter().getItemCount() == 1));

        AtomicReference<String> asked = fixture.backend().answer(PATH, "{\"status\":\"OK\",\"userList\":[{\"uid\":\"u1\",\"name\":\"阿強\"},{\"uid\":\"u2\",\"name\":\"阿美\"}]}");
        TabLayout segments = view.findViewById(R.id.segmentTabs);
        segments.getTabAt(1).select();
        assertTrue(MainLoop.until(() -> list.getAdapter().getItemCount() == 2));
        assertTrue(asked.get(), asked.get().contains(GlobalState.driverMid));
        // the recommended friends are laid out as the list's rows
        assertTrue(MainLoop.until(() -> list.getChildCount() == 2));

        fixture.backend().answer(PATH, "{\"status\":\"NG\",\"msg\":\"查無資料\"}");
        segments.getTabAt(0).select();
        segments.getTabAt(1).select();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null));
        assertEquals("後台無法取得資料", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }
}
