package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.binding.ConfirmBinding;
import app.event.BaseUpCommand;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainScreen;
import testsupport.ScreenHost;

/** The claim confirmation, opened from the give-up screen: without a stored alert it shows its own texts; confirming sends A82 and goes home, the header's back only goes back. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDismissFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final List<BaseUpCommand> sent = new CopyOnWriteArrayList<>();
    private DphTaskManager manager;
    private MainActivity main;

    @Subscribe
    public void onUp(BaseUpCommand command) {
        sent.add(command);
    }

    @Before
    public void start() {
        EventBus.getDefault().register(this);
        manager = ScreenHost.bindTaskManager();
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        ScreenHost.close(manager, main);
    }

    @Test
    public void withoutAStoredAlertItShowsItsOwnTextsAndConfirmingSendsTheClaimAndGoesHome() throws Exception {
        GlobalState.mapTile = "W8";
        ReleaseDialogFragment giveUp = ReleaseDialogFragmentTest.giveUp("");
        main = ScreenHost.main(manager, giveUp);
        ConfirmBinding.bind(giveUp.requireView()).negativeButton.performClick();
        ConfirmDismissFragment screen = MainScreen.shown(main, ConfirmDismissFragment.class);
        ConfirmBinding view = ConfirmBinding.bind(screen.requireView());
        assertEquals("確認「主張沒載到」？", view.titleView.getText().toString());
        assertEquals("確認「主張沒載到」", view.positiveButton.getText().toString());
        assertEquals(View.GONE, view.negativeButton.getVisibility());

        view.header.backButton.performClick();
        MainScreen.shown(main, ConfirmDismissFragment.class);
        assertNull(MainScreen.shown(main, ConfirmDismissFragment.class));
        assertNotNull(MainScreen.shown(main, ReleaseDialogFragment.class));

        ConfirmBinding.bind(giveUp.requireView()).negativeButton.performClick();
        screen = MainScreen.shown(main, ConfirmDismissFragment.class);
        sent.clear();
        ConfirmBinding.bind(screen.requireView()).positiveButton.performClick();
        assertTrue(sent.get(0).data, sent.get(0).data.startsWith("A8/W8/") && sent.get(0).data.endsWith("/A82"));
        assertNull(MainScreen.shown(main, ConfirmDismissFragment.class));
    }
}
