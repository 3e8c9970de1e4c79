package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.net2.PrefsHelper;
import app.pay.model.ItemBase;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/**
 * QrCodeTask posts the order and hands back the server's QR string or its message; QrPaymentTask
 * loads the payment item list, caches a new one and falls back to the cache otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class QrPaymentTasksTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final Context context = RuntimeEnvironment.getApplication();
    private final String[] outcome = new String[2];

    @After
    public void reset() {
        GlobalState.resetState();
    }

    private void await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (outcome[0] == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String[] qr(HashMap<String, String> extra) throws InterruptedException {
        outcome[0] = null;
        new QrCodeTask(context, "https://pay.fleet.example/qr", "250", "W9", new AsyncResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                outcome[0] = "ok";
                outcome[1] = result;
            }

            @Override
            public void onFailure(String result, String request, String response, Exception e) {
                outcome[0] = "fail";
                outcome[1] = result;
            }
        }, extra).execute();
        await();
        return outcome;
    }

    @Test
    public void qrCodeIsAskedForTheOrderAndAmountAndExtrasOverrideFixedKeys() throws Exception {
        GlobalState.driverMid = "M7";
        backend.reply("{\"status\":\"OK\",\"QR\":\"TWQRP://pay\"}");
        HashMap<String, String> extra = new HashMap<>();
        extra.put("amount", "300");
        extra.put("pay_type", "card");

        assertEquals("ok", qr(extra)[0]);

        assertEquals("TWQRP://pay", outcome[1]);
        assertEquals("/qr", backend.path());
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("W9", sent.getString("id"));
        assertEquals("M7", sent.getString("mid"));
        assertEquals("300", sent.getString("amount"));
        assertEquals("card", sent.getString("pay_type"));
    }

    @Test
    public void qrCodeErrorsGiveTheServersMessageAFixedOneOrNone() throws Exception {
        backend.reply("{\"status\":\"ERR\",\"RtMessage\":\"訂單不存在\"}");
        assertEquals("訂單不存在", qr(null)[1]);

        backend.reply("{\"status\":\"BUSY\"}");
        assertEquals("伺服器無回應，請稍候再試", qr(null)[1]);

        backend.reply("oops");
        assertEquals("", qr(null)[1]);
    }

    private void loadItems() throws InterruptedException {
        outcome[0] = null;
        new QrPaymentTask(context, () -> outcome[0] = "done").execute();
        await();
    }

    private static final String LIST = "{\"status\":\"OK\",\"ver_status\":\"new\",\"version\":\"v2\","
            + "\"DataContent\":{\"qr\":[{\"Type\":\"QR\",\"Id\":\"Q1\",\"Name\":\"街口\",\"ApiQrGen\":\"/gen\"},{\"Type\":\"??\",\"Id\":\"X\"}]},"
            + "\"Qr\":[{\"Title\":\"行動支付\",\"ContentList\":[\"Q1\"]}],"
            + "\"Recommend\":{\"Title\":\"推薦\",\"ContentList\":[]},"
            + "\"QrJsonHidden\":{\"Title\":\"\",\"ContentList\":[]},"
            + "\"Offset\":[{\"Title\":\"抵用\",\"ContentList\":[\"Q1\"]},null,{\"Title\":\"二\",\"ContentList\":[]}]}";

    @Test
    public void aNewItemListIsCachedWithItsVersionAndFillsTheSharedItems() throws Exception {
        backend.reply(LIST);

        loadItems();

        assertEquals("PUT", backend.method());
        assertEquals("QrJson", new JSONObject(backend.body()).getString("name"));
        assertEquals("v2", PrefsHelper.readString(context, PrefsHelper.generatorQrListPrefs, "version", ""));
        HashMap<?, ?> items = GlobalState.connectionManager.getItemsById();
        assertEquals(1, items.size());
        assertEquals("Q1", ((ItemBase) items.get("Q1")).itemId);
        assertEquals(1, GlobalState.connectionManager.getSections().size());
        HashMap<?, ?> extra = GlobalState.connectionManager.getExtraItems();
        assertTrue(extra.containsKey("Recommend") && extra.containsKey("Offset0") && extra.containsKey("Offset2"));
        assertNull(extra.get("Offset1"));
    }

    @Test
    public void anUnchangedOrFailedListUsesTheCacheAndTheVersionIsSentBack() throws Exception {
        backend.reply(LIST);
        loadItems();
        GlobalState.connectionManager.clearAll();

        backend.reply("{\"status\":\"OK\",\"ver_status\":\"valid\"}");
        loadItems();

        assertEquals("v2", new JSONObject(backend.body()).getString("version"));
        assertEquals(1, GlobalState.connectionManager.getItemsById().size());

        GlobalState.connectionManager.clearAll();
        backend.status(500).reply("down");
        loadItems();
        assertEquals("done", outcome[0]);
        assertEquals(1, GlobalState.connectionManager.getSections().size());
    }
}
