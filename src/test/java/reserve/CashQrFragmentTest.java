package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.pay.model.GeneratorItem;
import app.pay.model.ItemCache;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The QR payment list, opened as the trip screen opens it: the pay sections and items, the task manager's payment alerts shown, a paid one closing the screen, which then takes no more. */
@RunWith(RobolectricTestRunner.class)
public class CashQrFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsThePayItemsAndShowsPaymentAlertsAPaidOneClosingTheScreen() throws Exception {
        GlobalState.connectionManager.getItemsById().put("G1", new GeneratorItem(new JSONObject().put("Id", "G1").put("Name", "街口支付").put("ApiQrGen", fixture.backend().url("/gen"))));
        GlobalState.connectionManager.getSections().add(new ItemCache.Section(new JSONObject().put("Title", "行動支付").put("ContentList", new JSONArray().put("G1").put("X9"))));
        CashQrFragment screen = CashQrFragment.newInstance(false);
        MainActivity main = fixture.main(screen);
        View root = screen.requireView();
        assertTrue(MainLoop.until(() -> shows(root, "行動支付") && shows(root, "街口支付")));

        DphTaskManager.AlertListener alerts = ReflectionHelpers.getField(fixture.manager(), "alertListener");
        assertSame(screen, alerts);
        alerts.onAlert("0", "餘額不足", false);
        MainLoop.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("收款失敗", title(ShadowDialog.getLatestDialog()));
        assertNotNull(MainScreen.shown(main, CashQrFragment.class));

        alerts.onAlert("1", "已收款 250 元", false);
        MainLoop.until(() -> "收款成功".equals(title(ShadowDialog.getLatestDialog())));
        MainScreen.tap(ShadowDialog.getLatestDialog(), "完成");
        assertNull(MainScreen.shown(main, CashQrFragment.class));
        assertNull(ReflectionHelpers.getField(fixture.manager(), "alertListener"));
    }
}
