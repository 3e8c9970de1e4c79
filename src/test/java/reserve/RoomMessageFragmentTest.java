package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.state.GlobalState;

import chat2.Room;

import com.google.gson.Gson;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The room's messages as the chat's admin menu opens them: the room's name, the add button opens the form, a failed load warns and leaves. */
@RunWith(RobolectricTestRunner.class)
public class RoomMessageFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void theRoomNameShowsAddOpensTheFormAndAFailedLoadLeaves() throws Exception {
        RoomMessageFragment screen = RoomMessageFragment.newInstance(new Room("車隊群"));
        MainActivity main = fixture.main(screen);
        View view = screen.requireView();
        assertEquals("車隊群", ((TextView) view.findViewById(R.id.titleText)).getText().toString());

        // The chat server answers no list here (tasks.LoadNearbyTask), so it fails.
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null));
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("錯誤提示", ((TextView) failed.findViewById(R.id.title)).getText().toString());

        view.findViewById(R.id.addButton).performClick();
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, MessageSendFragment.class) != null));

        main.goBack();
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, MessageSendFragment.class) == null && screen.isResumed()));
        MainScreen.tap(failed, "完成");
        assertTrue(MainLoop.until(() -> !screen.isAdded()));
    }

    @Test
    public void aLoadThatFailsAfterThePageLeftWarnsAndLeavesTheScreenBelow() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        AtomicBoolean asked = fixture.backend().answerOnceOpen("/openfire/queryroommsg", "{}", held);
        GlobalState.setMqttInfo(MqttInfoItem.parseMqttInfo("{\"apiKey\":\"key-M0001\"}"));
        RoomMessageFragment screen = RoomMessageFragment.newInstance(new Gson().fromJson("{\"name\":\"車隊群\",\"topic\":\"post/F1\"}", Room.class));
        MainActivity main = fixture.main(screen);
        assertTrue(MainLoop.until(asked::get));

        main.goBack();
        held.countDown();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null));
        MainScreen.tap(ShadowDialog.getLatestDialog(), "完成");
        assertFalse(((Dialog) ReflectionHelpers.getField(screen, "loadingDialog")).isShowing());
        assertFalse(main.isFinishing());
    }
}
