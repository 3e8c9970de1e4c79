package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import chat2.Room;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The room's members as the chat's profile button opens them: the first page is asked for, and only a manager gets the button to post. */
@RunWith(RobolectricTestRunner.class)
public class RoomMembersFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void onlyAManagerMayPostAndAFailedPageWarns() throws Exception {
        RoomMembersFragment member = RoomMembersFragment.newInstance(new Room("車隊群"), false);
        MainActivity main = fixture.main(member);
        assertEquals(View.INVISIBLE, member.requireView().findViewById(R.id.btn_add_member).getVisibility());
        View list = member.requireView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The chat server answers no page here (tasks.LoadFriendsTask), so it fails.
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null));
        assertEquals("錯誤提示", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

        RoomMembersFragment admin = MainScreen.show(main, RoomMembersFragment.newInstance(new Room("車隊群"), true));
        View post = admin.requireView().findViewById(R.id.btn_add_member);
        assertEquals(View.VISIBLE, post.getVisibility());
        post.performClick();
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, PostComposeFragment.class) != null));
    }
}
