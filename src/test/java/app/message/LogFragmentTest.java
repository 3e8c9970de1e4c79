package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.binding.ConstraintListBinding;
import app.log.BulletinMessageDao;
import app.log.MessageDatabase;
import app.log.MessageWriter;
import app.log.NotificationMessage;
import app.menuconfig.ServiceConfig;
import app.state.GlobalState;

import chat.store.ChatDatabase;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatActivity;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import listener.MessageListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.ScreenHost;

/**
 * The notification log, the first of the message tabs: the stored messages show, and one the writer saves while
 * the tab is shown is added; its invite icon opens a chat room with a passenger who scans its QR code. The writer is a singleton keeping the context it was made with, so each test starts
 * and ends without one.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private DphTaskManager manager;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        ReflectionHelpers.setStaticField(MessageWriter.class, "instance", null);
        ReflectionHelpers.setStaticField(BulletinMessageDao.class, "instance", null);
        manager = ScreenHost.bindTaskManager();
        main = ScreenHost.main(manager, new Fragment());
        GlobalState.serviceConfig = new ServiceConfig(new JSONObject().put("bulletinbtn", "reject").put("nofunc_alert", "尚未開放"));
    }

    @After
    public void stop() {
        ScreenHost.close(manager, main);
        GlobalState.serviceConfig = null;
        LogFragment.isVisible = false;
        ReflectionHelpers.setStaticField(MessageWriter.class, "instance", null);
        ReflectionHelpers.setStaticField(BulletinMessageDao.class, "instance", null);
    }

    @Test
    public void theStoredMessagesShowAndASavedOneIsAdded() throws Exception {
        MessageDatabase database = new MessageDatabase(RuntimeEnvironment.getApplication()).open();
        database.saveMessage(1, "請回報位置", 1700000000L);
        database.close();

        MessageTabsFragment tabs = new MessageTabsFragment();
        main.showFragment(tabs);
        assertEquals(true, MainLoop.until(() -> logTab(tabs) != null && logTab(tabs).isResumed()));
        LogFragment log = logTab(tabs);
        ConstraintListBinding views = ConstraintListBinding.bind(log.requireView());
        assertEquals(View.GONE, views.titleText.getVisibility());
        assertEquals(1, views.recyclerList.getAdapter().getItemCount());

        MessageListener listener = ReflectionHelpers.getField(MessageWriter.getInstance(main), "listener");
        assertSame(log, listener);
        listener.onMessageAdded(new NotificationMessage("客人已上車", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, views.recyclerList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, views.recyclerList.getVisibility());
    }

    @Test
    public void aQueuedMessageWithoutItsTimeIsDroppedSoTheOnesAfterItAreWritten() throws Exception {
        MessageWriter writer = MessageWriter.getInstance(main);
        java.util.ArrayList queue = ReflectionHelpers.getStaticField(MessageWriter.class, "queue");
        writer.enqueue(new JSONObject().put("msg", "沒有時間"));
        writer.enqueue(new JSONObject().put("msg", "請回報位置").put("timestamp", 1700000000L));
        assertTrue(MainLoop.until(queue::isEmpty));
    }

    @Test
    public void theInviteIconOpensARoomWhoseQrDialogLeadsToItsChat() throws Exception {
        backend.reply("{\"data\":{\"qrCode\":\"QR1\",\"msg\":\"請乘客掃描\",\"chat\":{\"wid\":\"Q1\",\"toClient\":"
                + "{\"username\":\"乘客\"},\"pubList\":[\"chat/Q1/mid.M1\"],\"subList\":[\"chat/Q1/user.Q1\"]}}}");
        MessageTabsFragment tabs = new MessageTabsFragment();
        main.showFragment(tabs);
        assertTrue(MainLoop.until(() -> logTab(tabs) != null && logTab(tabs).isResumed()));
        ConstraintListBinding views = ConstraintListBinding.bind(logTab(tabs).requireView());
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(views.secondIcon.getGlobalVisibleRect(shown) && shown.height() > 0);

        views.secondIcon.performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && textIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "客掃碼後，司機進聊天") != null));
        ChatDatabase db = new ChatDatabase(main).open();
        assertEquals("chat/Q1/user.Q1", db.getRoom("Q1", false).getUrl());
        db.close();
        textIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "客掃碼後，司機進聊天").performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Q1", chat.getStringExtra("wid"));
    }

    private static View textIn(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = textIn(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static LogFragment logTab(MessageTabsFragment tabs) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof LogFragment) return (LogFragment) f;
        }
        return null;
    }
}
