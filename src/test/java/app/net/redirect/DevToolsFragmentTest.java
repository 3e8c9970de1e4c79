package app.net.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import app.binding.PanelHeaderBinding;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.MainScreen;

/** The developer tools: one row per tool with its current value; a row runs its tool and the menu shows the new value. */
@RunWith(RobolectricTestRunner.class)
public class DevToolsFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    private static ViewGroup row(PanelHeaderBinding view, String name) {
        for (int i = 0; i < view.headerRow.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) view.headerRow.getChildAt(i);
            if (name.equals(((TextView) row.getChildAt(0)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static String value(PanelHeaderBinding view, String name) {
        return ((TextView) row(view, name).getChildAt(1)).getText().toString();
    }

    @Test
    public void theDispatchLocationRowStepsItsSettingAndShowsIt() throws Exception {
        MainActivity main = screens.open();
        GlobalState.meterMode = "01";
        PrefsHelper.writeInt(main, PrefsHelper.testPrefs, "GetListDispatchApiOnCarLocation", 6);
        PanelHeaderBinding view = PanelHeaderBinding.bind(MainScreen.show(main, new DevToolsFragment()).getView());
        assertEquals("開發者工具", view.includedPanel.titleText.getText().toString());
        assertEquals("6", value(view, "新派遣位置"));

        row(view, "新派遣位置").performClick();
        assertEquals("0", value(view, "新派遣位置"));
        row(view, "新派遣位置").performClick();
        assertEquals(1, PrefsHelper.readInt(main, PrefsHelper.testPrefs, "GetListDispatchApiOnCarLocation", -1));
    }

}
