package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.binding.ConfirmBinding;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** Giving up a pickup: the stored alert's texts; leaving sends A81 and goes home, claiming opens the claim confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseDialogFragmentTest {
    @Rule
    public final ScreenFixture fixture = ScreenFixture.recording();

    /** Opened as the ride card's give-up button opens it, with the "giveUpAlert1" setting as its data. */
    static ReleaseDialogFragment giveUp(String alert) {
        ReleaseDialogFragment screen = new ReleaseDialogFragment();
        Bundle args = new Bundle();
        args.putString("data", alert);
        screen.setArguments(args);
        return screen;
    }

    @Test
    public void leavingSendsTheReleaseAndGoesHomeWhileClaimingOpensTheConfirmation() throws Exception {
        GlobalState.activeWorkId = "W7";
        ReleaseDialogFragment screen = giveUp("{\"msg\":\"確定放棄？\",\"buttons\":[\"無條件離開\",\"主張沒載到\"]}");
        MainActivity main = fixture.main(screen);
        ConfirmBinding view = ConfirmBinding.bind(screen.requireView());
        assertEquals("確定放棄？", view.messageView.getText().toString());
        assertEquals("無條件離開", view.positiveButton.getText().toString());

        PrefsHelper.writeString(main, PrefsHelper.dphVarsPrefs, "giveUpAlert2", "{\"msg\":\"確定沒載到？\",\"buttons\":[\"確認\"]}");
        view.negativeButton.performClick();
        ConfirmDismissFragment claim = MainScreen.shown(main, ConfirmDismissFragment.class);
        assertEquals("確定沒載到？", ConfirmBinding.bind(claim.requireView()).messageView.getText().toString());

        main.navigateBack();
        fixture.sent().clear();
        view.positiveButton.performClick();
        assertTrue(fixture.sent().get(0).data, fixture.sent().get(0).data.startsWith("A8/W7/") && fixture.sent().get(0).data.endsWith("/A81"));
        assertNull(MainScreen.shown(main, ReleaseDialogFragment.class));
    }
}
