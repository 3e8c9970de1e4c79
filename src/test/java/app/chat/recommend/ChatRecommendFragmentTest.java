package app.chat.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ScreenFixture;

/**
 * The member recommendation screen: with no service the empty view, a wait dialog that closes by
 * itself while members load, and the connection line the task manager's renewals set.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRecommendFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void showsTheEmptyViewAWaitThatEndsAndTheConnectionState() throws Exception {
        ChatRecommendFragment screen = new ChatRecommendFragment();
        fixture.main(screen);
        View root = screen.requireView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.recommend_layout).getVisibility());
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(wait.isShowing());

        TextView status = root.findViewById(R.id.list_connected_status);
        GlobalState.isNetworkAllowed = false;
        screen.onDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("關機省電中。", status.getText().toString());
        GlobalState.isNetworkAllowed = true;
        GlobalState.routeStep = 0;
        screen.onDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("目前斷線(請檢查連線能力)。", status.getText().toString());
        GlobalState.routeStep = 2;
        screen.onDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, status.getVisibility());
    }
}
