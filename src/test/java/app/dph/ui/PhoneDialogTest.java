package app.dph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;


import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;

/** The rescue panel: the MVPN number is dialled as is, the service desk's number is fetched for the trip first. */
@RunWith(RobolectricTestRunner.class)
public class PhoneDialogTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private AppCompatActivity activity;
    private Dialog panel;
    private RecyclerView grid;

    @Before
    public void show() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new PhoneDialog(activity, "W8").show();
        panel = ShadowDialog.getLatestDialog();
        grid = panel.findViewById(R.id.recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    private Intent tap(int index) throws InterruptedException {
        grid.getChildAt(index).performClick();
        long end = System.currentTimeMillis() + 1500;
        Intent dial = null;
        while (dial == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            dial = shadowOf(activity).getNextStartedActivity();
            if (dial == null && ShadowDialog.getLatestDialog() != panel) {
                break;
            }
            Thread.sleep(10);
        }
        return dial;
    }

    @Test
    public void mvpnNumberIsDialledDirectly() throws Exception {
        assertEquals("撥40000 MVPN", ((TextView) grid.getChildAt(0)).getText().toString());
        Intent dial = tap(0);

        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:40000", dial.getDataString());
        assertFalse(panel.isShowing());
    }

    @Test
    public void serviceDeskNumberComesFromTheServerForTheTrip() throws Exception {
        backend.reply("{\"Api_ret\":\"1\",\"Dialno\":\"0223456789\"}");
        Intent dial = tap(1);

        assertEquals("tel:0223456789", dial.getDataString());
        assertEquals("/talkdc/Talkdc.php", backend.path());
        assertEquals("AGT40000", new JSONObject(backend.body()).getString("Wid"));
        assertFalse(panel.isShowing());
    }

    @Test
    public void callPassengerListsTheNumbersUnderAWordedClose() throws Exception {
        backend.reply("{\"Hint\":\"請選擇\",\"Dialnolist\":[{\"btnTitle\":\"撥乘客手機\",\"phone\":\"0912\"}]}");
        panel.findViewById(R.id.button1).performClick();
        long end = System.currentTimeMillis() + 1500;
        while (ShadowDialog.getLatestDialog() == panel && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        Dialog numbers = ShadowDialog.getLatestDialog();
        TextView close = numbers.findViewById(R.id.common_close);
        assertEquals("關閉", close.getText().toString());
        close.performClick();
        assertFalse(numbers.isShowing());
    }

    @Test
    public void failedLookupShowsTheErrorAndKeepsThePanel() throws Exception {
        backend.reply("{\"Api_ret\":\"0\"}");
        assertNull(tap(1));

        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("伺服器發生問題，請稍後再試", ((TextView) error.findViewById(R.id.message)).getText().toString());
        assertTrue(panel.isShowing());
    }
}
