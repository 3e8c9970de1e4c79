package app.dialog3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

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
 * The reassign reason dialog: a reason that must be filled in waits for text, and the reason with
 * its text is sent for the work; the outcome dialog follows with the fleet's text for it.
 */
@RunWith(RobolectricTestRunner.class)
public class FillReasonDialogTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    // The dialog's view ids (EditFormBinding3 keeps them as numbers).
    private static final int CANCEL_BUTTON = 2131296445;
    private static final int INPUT_FIELD = 2131296697;
    private static final int OPTION_GROUP = 2131297274;

    @After
    public void reset() {
        GlobalState.resetState();
    }

    @Test
    public void aReasonToFillInWaitsForTextAndIsSentWithIt() throws Exception {
        GlobalState.driverMid = "M7";
        String[] redo = new String[1];
        backend.on("/ccapp/cgi/get.do/dispatchRedo", exchange -> {
            redo[0] = backend.body();
            byte[] out = "{\"status\":\"OK\",\"work_id\":\"W9\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        JSONObject result = new JSONObject().put("title", "改派").put("message", "請選擇原因").put("notice", "")
                .put("cancelFee", 0).put("buttonStr", "送出").put("selectList", new JSONArray()
                        .put(new JSONObject().put("text", "車輛故障").put("reasonMode", 1).put("type", "car").put("value", "1"))
                        .put(new JSONObject().put("text", "其他").put("reasonMode", 2).put("type", "other").put("value", "9")
                                .put("notice", "請說明")));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PrefsHelper.writeString(activity, PrefsHelper.dphVarsPrefs, "gaiPai",
                "{\"status\":\"OK\",\"gaipaichenggong\":{\"content\":\"已為乘客安排其他車輛\",\"button\":[{\"text\":\"確定\"}]}}");
        // The work's state, polled after the request: a car is found, which ends the polling.
        backend.reply("{\"status\":\"OK\",\"dispatch_state\":{\"evtId\":\"carFound\"}}");
        Dialog dialog = new FillReasonDialog(activity, "W9", new ReassignFeeRequest.ReassignFeeResult(result)).getDialog();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        View send = dialog.findViewById(CANCEL_BUTTON);
        RadioGroup group = dialog.findViewById(OPTION_GROUP);
        EditText input = dialog.findViewById(INPUT_FIELD);
        assertEquals(3, group.getChildCount());
        assertFalse(send.isEnabled());

        group.check(group.getChildAt(0).getId());
        assertTrue(send.isEnabled());
        assertFalse(input.isEnabled());

        group.check(group.getChildAt(1).getId());
        assertFalse(send.isEnabled());
        input.setText("乘客要求");
        assertTrue(send.isEnabled());

        send.performClick();
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() == dialog && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        JSONObject sent = new JSONObject(redo[0]);
        assertEquals("W9", sent.getString("work_id"));
        assertEquals("乘客要求", sent.getString("reason"));
        assertEquals("other", sent.getString("type"));
        assertEquals("9", sent.getString("value"));
        deadline = System.currentTimeMillis() + 5000;
        while (!"/ccapp/cgi/get.do/widStateGet".equals(backend.path()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("W9", new JSONObject(backend.body()).getString("work_id"));
        Dialog outcome = ShadowDialog.getLatestDialog();
        assertTrue(outcome.isShowing());
        // The fleet's script text for the outcome shows under its title.
        TextView text = outcome.findViewById(R.id.text);
        deadline = System.currentTimeMillis() + 5000;
        while (!"已為乘客安排其他車輛".equals(text.getText().toString()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("已為乘客安排其他車輛", text.getText().toString());
        assertTrue(text.getGlobalVisibleRect(new Rect()));
        outcome.dismiss();
    }
}
