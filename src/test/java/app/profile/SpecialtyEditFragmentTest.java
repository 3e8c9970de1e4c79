package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.binding.PanelHeaderBinding;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** One contract's value: the choices loaded with the stored one checked; a new choice is saved and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class SpecialtyEditFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    private final Redir redir = new Redir(backend);

    private SpecialtyEditFragment open(MainActivity main) {
        Bundle args = new Bundle();
        args.putString("title", "寵物");
        args.putString("id", "C1");
        args.putString("val", "Y");
        SpecialtyEditFragment screen = new SpecialtyEditFragment();
        screen.setArguments(args);
        return MainScreen.show(main, screen);
    }

    @Test
    public void checksTheStoredChoiceAndSavesANewOne() throws Exception {
        redir.replies.put("sp_redir_team_get_contract", "{\"status\":\"OK\",\"page_memo\":\"可載寵物\",\"memo_plus\":\"\","
                + "\"page_btns\":[{\"val\":\"Y\",\"itemdesc\":\"接\"},{\"val\":\"N\",\"itemdesc\":\"不接\"}]}");
        redir.replies.put("sp_redir_team_set_contract", "{\"status\":\"OK\"}");
        MainActivity main = screens.open();
        SpecialtyEditFragment screen = open(main);
        PanelHeaderBinding view = PanelHeaderBinding.bind(screen.getView());
        assertTrue(MainLoop.until(() -> view.headerRow.getChildCount() == 2));
        assertEquals("C1", redir.sent.get("sp_redir_team_get_contract").getJSONObject("data").getString("contract"));
        assertEquals("可載寵物", ((TextView) view.headerRow.getChildAt(0)).getText().toString());
        RadioGroup choices = (RadioGroup) view.headerRow.getChildAt(1);
        assertTrue(((RadioButton) choices.getChildAt(0)).isChecked());

        choices.getChildAt(1).performClick();
        view.includedPanel.actionButton.performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("N", redir.sent.get("sp_redir_team_set_contract").getJSONObject("data").getString("val"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("更新成功", ((TextView) done.findViewById(R.id.message)).getText().toString());
        MainScreen.tap(done, "確定");
        assertNull(MainScreen.shown(main, SpecialtyEditFragment.class));
    }

    @Test
    public void aFailedLoadSaysWhyAndClosesTheScreen() throws Exception {
        redir.replies.put("sp_redir_team_get_contract", "{\"status\":\"ERR\",\"msg\":\"無此項目\"}");
        MainActivity main = screens.open();
        open(main);
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("無此項目", ((TextView) error.findViewById(R.id.message)).getText().toString());
        MainScreen.tap(error, "確定");
        assertNull(MainScreen.shown(main, SpecialtyEditFragment.class));
    }
}
