package app.dph;

import static org.junit.Assert.assertTrue;

import app.analytics.CommandFactory;
import app.settings.SettingsFragment;

import com.zalsalix.onedrv.onedrive.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** A jump to a page (JUMP_TAB, the page and its param in the command's data) opens that page on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PageRouterTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    @Test
    public void theSkillsPageOpensTheSkillSettings() throws Exception {
        MainActivity main = screens.open();
        EventBus.getDefault().post(CommandFactory.buildJumpTab("skills", new JSONObject()));
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, SettingsFragment.class) != null));
    }
}
