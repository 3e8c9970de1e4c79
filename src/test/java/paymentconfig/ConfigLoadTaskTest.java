package paymentconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.net2.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/** ConfigLoadTask downloads the cash-pay config and keeps its parts in cashPayInfoPrefs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoadTaskTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final Context context = RuntimeEnvironment.getApplication();

    private void load() throws InterruptedException {
        boolean[] done = new boolean[1];
        new ConfigLoadTask(context, () -> done[0] = true).execute();
        long deadline = System.currentTimeMillis() + 5000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the callback runs on every path", done[0]);
    }

    private String pref(String key) {
        return PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs, key, null);
    }

    private static JSONObject config() throws Exception {
        JSONObject msg = new JSONObject().put("pay_mode", "cash").put("message", "m");
        return new JSONObject()
                .put("pay_list", new JSONArray()
                        .put(new JSONObject().put("type", "t").put("content", "c").put("enable_mode", "e")
                                .put("action", "a").put("position", 1))
                        .put(new JSONObject().put("type", "broken")))
                .put("pay_get_list", new JSONArray())
                .put("qr_url", "q").put("pay_state_url", "s").put("pay_log_url", "l").put("name", "多元")
                .put("Title_enter", "").put("Desc_enter", "").put("Enter_alert", "").put("title_alert", "")
                .put("Desc_alert", "").put("Title_show", "").put("Desc_show", "").put("min", 70)
                .put("ver2_patch", new JSONObject().put("buttons", new JSONArray()).put("qr_list", new JSONArray())
                        .put("message", "").put("qr_title", "").put("amount_label", ""))
                .put("balance", new JSONObject().put("fail", new JSONArray().put(msg))
                        .put("notification", new JSONArray()).put("success", new JSONArray().put(msg)))
                .put("pay_method_list", new JSONArray().put("cash"));
    }

    @Test
    public void theConfigIsAskedForAndEachPartKept() throws Exception {
        backend.reply(config().toString());

        load();

        assertEquals("cash_pay_json", backend.query().replaceAll(".*name=([^&]*).*", "$1"));
        assertEquals("q", pref("qrUrl"));
        assertEquals(70, PrefsHelper.readInt(context, PrefsHelper.cashPayInfoPrefs, "inputMin", 0));
        assertEquals(9999, PrefsHelper.readInt(context, PrefsHelper.cashPayInfoPrefs, "inputMax", 0));
        assertEquals(1, new JSONArray(pref("pay_list")).length());
        JSONObject cash = new JSONObject(pref("balance")).getJSONObject("cash");
        assertEquals("m", cash.getString("fail"));
        assertEquals("m", cash.getString("success"));
        assertEquals("[\"cash\"]", pref("payMethodList"));
    }

    @Test
    public void aMissingPartStopsTheLaterSavesButKeepsTheEarlierOnes() throws Exception {
        JSONObject config = config();
        config.remove("ver2_patch");
        backend.reply(config.toString());

        load();

        assertEquals("q", pref("qrUrl"));
        assertEquals(null, pref("balance"));
        assertEquals(null, pref("payMethodList"));
    }
}
