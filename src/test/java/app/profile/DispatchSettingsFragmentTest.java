package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.binding.ItemRowBinding;
import app.binding.PanelHeaderBinding;
import app.settings.SettingsFragment;

import com.zalsalix.onedrv.onedrive.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** The dispatch settings list: two fixed rows, then one row per contract; each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class DispatchSettingsFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    private static ItemRowBinding row(PanelHeaderBinding view, int i) {
        return ItemRowBinding.bind(view.headerRow.getChildAt(i));
    }

    @Test
    public void listsTheContractsAndARowOpensItsEditor() throws Exception {
        Redir redir = new Redir(backend);
        redir.replies.put("sp_redir_team_get_contract_list", "{\"status\":\"OK\",\"contract_list\":["
                + "{\"item\":\"C1\",\"val\":\"Y\",\"itemdesc\":\"寵物\",\"valdesc\":\"接\"}]}");
        MainActivity main = screens.open();
        PanelHeaderBinding view = PanelHeaderBinding.bind(MainScreen.show(main, new DispatchSettingsFragment()).getView());
        assertTrue(MainLoop.until(() -> view.headerRow.getChildCount() == 3));
        assertEquals("證照資料修改", row(view, 0).titleText.getText().toString());
        assertEquals("寵物", row(view, 2).titleText.getText().toString());
        assertEquals("接", row(view, 2).valueText.getText().toString());

        view.headerRow.getChildAt(2).performClick();
        SpecialtyEditFragment editor = MainScreen.shown(main, SpecialtyEditFragment.class);
        assertEquals("C1", editor.getArguments().getString("id"));
        assertEquals("Y", editor.getArguments().getString("val"));
    }

    @Test
    public void aFailedLoadKeepsTheFixedRows() throws Exception {
        Redir redir = new Redir(backend);
        redir.replies.put("sp_redir_team_get_contract_list", "{\"status\":\"ERR\",\"msg\":\"x\"}");
        MainActivity main = screens.open();
        PanelHeaderBinding view = PanelHeaderBinding.bind(MainScreen.show(main, new DispatchSettingsFragment()).getView());
        assertTrue(MainLoop.until(() -> view.headerRow.getChildCount() == 2));
        view.headerRow.getChildAt(1).performClick();
        assertNotNull(MainScreen.shown(main, SettingsFragment.class));
    }
}
