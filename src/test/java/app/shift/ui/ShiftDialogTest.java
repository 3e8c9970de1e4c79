package app.shift.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLoop.until;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.menuconfig.ServiceConfig;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ScreenFixture;

/** The shift dialog: the card count enables inserting, an insert reloads the caller, leaving asks first. */
@RunWith(RobolectricTestRunner.class)
public class ShiftDialogTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Before
    public void start() throws Exception {
        fixture.main(new Fragment());
    }

    @After
    public void stop() {
        GlobalState.serviceConfig = null;
    }

    private void answer(String path, String json) {
        fixture.backend().on(path, exchange -> {
            byte[] out = json.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    private TextView button(ShiftDialog shift, String text) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) shift.getDialog().findViewById(R.id.content_container)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView b = (TextView) buttons.getChildAt(i);
            if (b.getText().toString().equals(text)) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void theCountEnablesInsertingAndASuccessfulInsertReloads() throws Exception {
        GlobalState.serviceConfig = new ServiceConfig(new JSONObject().put("post_card", "yes"));
        answer("/zoneApi/cgi/get.do/midShiftCardCount", "{\"status\":\"OK\",\"count\":2}");
        answer("/zoneApi/cgi/get.do/midShiftInsert", "{\"status\":\"OK\"}");
        ShiftDialog shift = new ShiftDialog(fixture.main(), false);
        boolean[] reloaded = {false};
        shift.setListener(() -> reloaded[0] = true);
        shift.getDialog().show();
        assertFalse(button(shift, "往前插一班").isEnabled());
        assertTrue(button(shift, "空排點查詢") == null);

        TextView title = shift.getDialog().findViewById(R.id.title);
        until(() -> title.getText().toString().endsWith("2"));
        assertEquals("插班卡數: 2", title.getText().toString());
        assertTrue(button(shift, "往前插一班").isEnabled());

        button(shift, "往前插一班").performClick();
        until(() -> !shift.getDialog().isShowing());
        assertFalse(shift.getDialog().isShowing());
        assertEquals("/zoneApi/cgi/get.do/midShiftInsert", fixture.backend().path());
        assertFalse(reloaded[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(reloaded[0]);
    }

    @Test
    public void withoutTheCardSwitchInsertIsHiddenAndLeavingEndsTheShiftOnlyOnConfirm() throws Exception {
        answer("/zoneApi/cgi/get.do/midShiftCardCount", "{\"status\":\"ERR\",\"msg\":\"x\"}");
        ShiftDialog shift = new ShiftDialog(fixture.main(), true);
        shift.getDialog().show();
        assertEquals(android.view.View.GONE, button(shift, "往前插一班").getVisibility());

        button(shift, "退班").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("防誤按，您確定要消班嗎?", ((TextView) confirm.findViewById(R.id.tv_title_main)).getText().toString());
        assertEquals(0, GlobalState.fareType);
        assertTrue(shift.getDialog().isShowing());

        ((ViewGroup) confirm.findViewById(R.id.ll4)).getChildAt(0).performClick();

        assertEquals(1, GlobalState.fareType);
        assertFalse(shift.getDialog().isShowing());
    }
}
