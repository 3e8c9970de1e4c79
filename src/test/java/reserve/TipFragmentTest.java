package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.binding.FormDialogBinding;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/**
 * The fare entry the trip home opens on getting off with a pay id: amounts under the minimum or over 99999 keep
 * 下一步 off, without a meter the icon says so, and a paid charge opens the result.
 */
@RunWith(RobolectricTestRunner.class)
public class TipFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void theAmountIsCheckedAndAPaidChargeOpensTheResult() throws Exception {
        GlobalState.locationStore.load(new JSONObject().put("pid", "P77").put("pin", "1234"));
        TipFragment screen = new TipFragment();
        MainActivity main = fixture.main(screen);
        FormDialogBinding views = FormDialogBinding.bind(screen.requireView());
        assertEquals("跳錶金額", views.panel.titleText.getText().toString());
        assertFalse(views.confirmButton.isEnabled());
        // No BLE in the test device: the meter icon is the plain one, not a connection state's.
        assertEquals(R.drawable.tip_action_icon, shadowOf(views.panel.actionButton.getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals("藍芽車錶", views.panel.actionButton.getText().toString());

        views.inputField.setText("5");
        assertFalse(views.confirmButton.isEnabled());
        assertEquals(View.GONE, views.messageView.getVisibility());
        views.inputField.setText("100000");
        assertFalse(views.confirmButton.isEnabled());
        assertEquals(View.VISIBLE, views.messageView.getVisibility());
        views.inputField.setText("120");
        assertTrue(views.confirmButton.isEnabled());

        AtomicReference<String> charged = fixture.backend().answer("/paycmd/cgi/get.do/midPidPay", "{\"status\":\"OK\",\"msg\":\"已付款\"}");
        views.confirmButton.performClick();
        assertTrue(MainLoop.until(() -> MainScreen.shown(main, PaymentResultFragment.class) != null));
        JSONObject sent = new JSONObject(charged.get().substring(charged.get().indexOf(' ') + 1));
        assertEquals("P77 120", sent.getString("id") + " " + sent.getString("amount"));
        assertTrue(MainScreen.shown(main, PaymentResultFragment.class).requireArguments().getBoolean("payResult"));
    }

    @Test
    public void backLeavesTheFareEntry() throws Exception {
        TipFragment screen = new TipFragment();
        MainActivity main = fixture.main(screen);
        MainScreen.tap(screen.requireView(), "返回");
        assertNull(MainScreen.shown(main, TipFragment.class));
    }
}
