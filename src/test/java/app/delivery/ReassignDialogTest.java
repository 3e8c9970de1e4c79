package app.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;

/**
 * The reassign dialog: the chosen reason is sent with the booking; a refused request says why and
 * lets the driver try again; when the confirm time runs out the reasons are fetched anew.
 */
@RunWith(RobolectricTestRunner.class)
public class ReassignDialogTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @After
    public void reset() {
        GlobalState.resetState();
    }

    private static JSONObject reasons(int seconds) throws Exception {
        return new JSONObject().put("title", "改派原因").put("message", "請選擇改派方式")
                .put("confirmButton", new JSONObject().put("text", "確認改派").put("expirationSeconds", seconds))
                .put("options", new JSONArray()
                        .put(new JSONObject().put("key", "no_penalty").put("label", "不罰款").put("value", "1").put("selected", true))
                        .put(new JSONObject().put("key", "unknown").put("label", "略過")));
    }

    private Dialog open(int seconds) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ReassignDialog reassign = new ReassignDialog(activity, "W42",
                new ReassignFeeRequest.BookReassignReasonResult(reasons(seconds)));
        Dialog dialog = reassign.getDialog();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theChosenReasonIsSentWithTheBookingAndTheDialogCloses() throws Exception {
        GlobalState.driverMid = "M7";
        String[] booked = new String[1];
        backend.on("/api/driver/v1/Reassign/BookReassign", exchange -> {
            booked[0] = backend.body();
            byte[] out = "{\"status\":\"OK\",\"wid\":\"W42\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        Dialog dialog = open(0);
        View confirm = dialog.findViewById(R.id.positiveButton);
        assertEquals("請選擇改派方式", ((TextView) dialog.findViewById(R.id.hintView)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) dialog.findViewById(R.id.buttonContainer)).getChildCount());
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        await(() -> !dialog.isShowing());

        assertFalse(dialog.isShowing());
        JSONObject sent = new JSONObject(booked[0]);
        assertEquals("W42", sent.getString("wid"));
        assertEquals("M7", sent.getString("mid"));
        assertEquals("no_penalty", sent.getString("selectType"));
        assertEquals("1", sent.getString("selectValue"));
        ShadowDialog.getLatestDialog().dismiss();
        ReassignDialogController.Companion.clearDialogShowing();
    }

    @Test
    public void aRefusalShowsTheServersReasonAndConfirmWorksAgain() throws Exception {
        backend.reply("{\"status\":\"Err\",\"message\":\"已超過改派時間\"}");
        Dialog dialog = open(0);
        View confirm = dialog.findViewById(R.id.positiveButton);

        confirm.performClick();
        await(() -> ShadowDialog.getLatestDialog() != dialog);

        assertTrue(dialog.isShowing());
        assertTrue(confirm.isEnabled());
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
    }

    @Test
    public void whenTheTimeRunsOutOnlyRefreshIsLeftAndItFetchesTheReasonsAgain() throws Exception {
        GlobalState.driverMid = "M7";
        Dialog dialog = open(5);
        View confirm = dialog.findViewById(R.id.positiveButton);
        View refresh = dialog.findViewById(R.id.negativeButton);
        assertEquals(View.GONE, refresh.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.VISIBLE, refresh.getVisibility());

        JSONObject fresh = reasons(60).put("message", "已更新");
        backend.reply(fresh.toString());
        refresh.performClick();
        await(() -> confirm.getVisibility() == View.VISIBLE);

        assertEquals("/api/driver/v1/Reassign/GetReassignFeeV2", backend.path());
        assertTrue(backend.query().contains("Wid=W42"));
        assertEquals("已更新", ((TextView) dialog.findViewById(R.id.hintView)).getText().toString());
        assertEquals(View.GONE, refresh.getVisibility());
    }
}
