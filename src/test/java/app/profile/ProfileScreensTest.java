package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.binding.ItemRowBinding;
import app.binding.PanelHeaderBinding;
import app.settings.SettingsFragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.ui.register.RecommendActivity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** The profile screens inside the main screen, over the team gateway (redirdbgw) answering per sqlid. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    final Map<String, String> replies = new HashMap<>();
    final Map<String, JSONObject> sent = new HashMap<>();

    @Before
    public void gateway() {
        backend.on("/oneApi/cgi/get.do/redirdbgw", exchange -> {
            String reply = "{}";
            try {
                JSONObject body = new JSONObject(backend.body());
                sent.put(body.getString("sqlid"), body);
                reply = replies.getOrDefault(body.getString("sqlid"), reply);
            } catch (Exception ignored) {
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    // DispatchSettingsFragment: The dispatch settings list: two fixed rows, then one row per contract; each row opens its screen.
    private static ItemRowBinding row(PanelHeaderBinding view, int i) {
        return ItemRowBinding.bind(view.headerRow.getChildAt(i));
    }

    @Test
    public void listsTheContractsAndARowOpensItsEditor() throws Exception {
        replies.put("sp_redir_team_get_contract_list", "{\"status\":\"OK\",\"contract_list\":["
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

    // SpecialtyEditFragment: One contract's value: the choices loaded with the stored one checked; a new choice is saved and the screen closes.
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
        replies.put("sp_redir_team_get_contract", "{\"status\":\"OK\",\"page_memo\":\"可載寵物\",\"memo_plus\":\"\","
                + "\"page_btns\":[{\"val\":\"Y\",\"itemdesc\":\"接\"},{\"val\":\"N\",\"itemdesc\":\"不接\"}]}");
        replies.put("sp_redir_team_set_contract", "{\"status\":\"OK\"}");
        MainActivity main = screens.open();
        SpecialtyEditFragment screen = open(main);
        PanelHeaderBinding view = PanelHeaderBinding.bind(screen.getView());
        assertTrue(MainLoop.until(() -> view.headerRow.getChildCount() == 2));
        assertEquals("C1", sent.get("sp_redir_team_get_contract").getJSONObject("data").getString("contract"));
        assertEquals("可載寵物", ((TextView) view.headerRow.getChildAt(0)).getText().toString());
        RadioGroup choices = (RadioGroup) view.headerRow.getChildAt(1);
        assertTrue(((RadioButton) choices.getChildAt(0)).isChecked());

        choices.getChildAt(1).performClick();
        view.includedPanel.actionButton.performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("N", sent.get("sp_redir_team_set_contract").getJSONObject("data").getString("val"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("更新成功", ((TextView) done.findViewById(R.id.message)).getText().toString());
        MainScreen.tap(done, "確定");
        assertNull(MainScreen.shown(main, SpecialtyEditFragment.class));
    }

    // LicenseInfoFragment: The license details: one row per detail and a modify button that opens the registration, after the notice if there is one.
    private MainActivity main;

    private PanelHeaderBinding open(String memo) throws Exception {
        replies.put("sp_redir_team_get_license", "{\"status\":\"OK\",\"page_memo_20240829\":\"" + memo + "\","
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
