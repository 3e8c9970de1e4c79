package reserve;

import static org.junit.Assert.assertEquals;

import android.view.View;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainScreen;

/** BaseMainFragment, through the drop-off screen: the bottom bar hides while it is open and shows again once it is closed. */
@RunWith(RobolectricTestRunner.class)
public class BaseMainFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    @After
    public void reset() {
        GlobalState.resetState();
    }

    @Test
    public void theBottomBarHidesWhileTheScreenIsOpenAndShowsWhenItCloses() throws Exception {
        GlobalState.lastPayload = "新單 {台北車站} 請接";
        MainActivity main = screens.open();
        View bar = main.findViewById(R.id.bottomBar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        MainScreen.show(main, DropoffFragment.newInstance(true));
        assertEquals(View.GONE, bar.getVisibility());

        main.navigateBack();
        MainScreen.shown(main, DropoffFragment.class);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
