package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.binding.ConfirmBinding;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The claim confirmation, opened from the give-up screen: without a stored alert it shows its own texts; confirming sends A82 and goes home, the header's back only goes back. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDismissFragmentTest {
    @Rule
    public final ScreenFixture fixture = ScreenFixture.recording();

    @Test
    public void withoutAStoredAlertItShowsItsOwnTextsAndConfirmingSendsTheClaimAndGoesHome() throws Exception {
        GlobalState.activeWorkId = "W8";
        ReleaseDialogFragment giveUp = ReleaseDialogFragmentTest.giveUp("");
        MainActivity main = fixture.main(giveUp);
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
        fixture.sent().clear();
        ConfirmBinding.bind(screen.requireView()).positiveButton.performClick();
        assertTrue(fixture.sent().get(0).data, fixture.sent().get(0).data.startsWith("A8/W8/") && fixture.sent().get(0).data.endsWith("/A82"));
        assertNull(MainScreen.shown(main, ConfirmDismissFragment.class));
    }
}
