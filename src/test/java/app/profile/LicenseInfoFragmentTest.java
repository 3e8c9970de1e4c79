package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.binding.PanelHeaderBinding;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.ui.register.RecommendActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** The license details: one row per detail and a modify button that opens the registration, after the notice if there is one. */
@RunWith(RobolectricTestRunner.class)
public class LicenseInfoFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    private final Redir redir = new Redir(backend);

    private MainActivity main;

    private PanelHeaderBinding open(String memo) throws Exception {
        redir.replies.put("sp_redir_team_get_license", "{\"status\":\"OK\",\"page_memo_20240829\":\"" + memo + "\","
                + "\"detail\":[{\"item\":\"L\",\"itemdesc\":\"駕照\",\"valdesc\":\"2030-01-01\"}]}");
        main = screens.open();
        PanelHeaderBinding view = PanelHeaderBinding.bind(MainScreen.show(main, new LicenseInfoFragment()).getView());
        assertTrue(MainLoop.until(() -> view.headerRow.getChildCount() == 2));
        return view;
    }

    private void assertRegistrationOpened() {
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !RecommendActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals(RecommendActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("UPLOAD_IS_CHANGE_LICENSE", false));
    }

    @Test
    public void showsTheDetailsAndModifyingAsksAboutTheNoticeFirst() throws Exception {
        PanelHeaderBinding view = open("修改需重新審核");
        LinearLayout row = (LinearLayout) view.headerRow.getChildAt(0);
        assertEquals("駕照:  ", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("2030-01-01", ((TextView) row.getChildAt(1)).getText().toString());

        view.headerRow.getChildAt(1).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("修改需重新審核", ((TextView) notice.findViewById(com.zalsalix.onedrv.onedrive.R.id.message)).getText().toString());
        MainScreen.tap(notice, "確認修改");
        assertRegistrationOpened();
    }

    @Test
    public void withoutANoticeTheRegistrationOpensRightAway() throws Exception {
        open("");
        assertRegistrationOpened();
    }
}
