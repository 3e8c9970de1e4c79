package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.binding.SettingsBinding;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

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

/** The dispatch features: server toggles shown, and sent back only when they differ from what was loaded. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    @Rule
    public final MainScreen screens = new MainScreen();

    private SettingsFragment screen;
    private final AtomicReference<String> saved = new AtomicReference<>();

    @Before
    public void saveRoute() {
        backend.on("/api/v1.1/drvskill/setdrvdphfeatures", exchange -> {
            saved.set(backend.body());
            byte[] out = "{\"msg\":\"已儲存\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    private SettingsBinding open() throws Exception {
        MainActivity main = screens.open();
        backend.reply("{\"status\":\"OK\",\"data\":[{\"dphtype\":\"T1\",\"desc\":\"長途\",\"options\":["
                + "{\"skill\":\"s1\",\"desc\":\"機場\",\"on\":true},{\"skill\":\"s2\",\"desc\":\"寵物\",\"on\":false}]}]}");
        screen = MainScreen.show(main, new SettingsFragment());
        SettingsBinding view = SettingsBinding.bind(screen.getView());
        assertTrue(MainLoop.until(() -> view.itemContainer.getChildCount() == 3));
        return view;
    }

    @Test
    public void showsTheTogglesAndSendsOnlyAChange() throws Exception {
        SettingsBinding view = open();
        CompoundButton pets = (CompoundButton) view.itemContainer.getChildAt(2);
        assertEquals("寵物", pets.getText().toString());
        assertFalse(pets.isChecked());

        pets.setChecked(true);
        view.toolbar.saveButton.performClick();
        assertTrue(MainLoop.until(() -> !screen.isAdded()));
        JSONObject sent = new JSONObject(saved.get());
        assertEquals("[\"s1\",\"s2\"]", sent.getJSONObject("features").getJSONObject("T1").getJSONArray("on").toString());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("已儲存", ((TextView) notice.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void unchangedTogglesLeaveWithoutSendingAndChangedOnesAskFirst() throws Exception {
        SettingsBinding view = open();
        ((CompoundButton) view.itemContainer.getChildAt(1)).setChecked(false);
        view.toolbar.leaveButton.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否放棄不儲存", ((TextView) ask.findViewById(R.id.message)).getText().toString());
        ask.dismiss();

        ((CompoundButton) view.itemContainer.getChildAt(1)).setChecked(true);
        view.toolbar.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isAdded());
        assertEquals(null, saved.get());
    }
}
