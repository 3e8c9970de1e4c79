package app.dph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.event.BaseUpCommand;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;

/** Asking the service desk to press "arrived": the confirm dialog, then the report with its two options. */
@RunWith(RobolectricTestRunner.class)
public class ArriveReportDialogTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private final List<BaseUpCommand> sent = new CopyOnWriteArrayList<>();
    private AppCompatActivity activity;
    private DphTaskManager manager;

    @Subscribe
    public void onUp(BaseUpCommand command) {
        sent.add(command);
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        manager = Robolectric.setupService(DphTaskManager.class);
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(manager);
    }

    static List<JSONObject> sentA2(List<BaseUpCommand> sent) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (BaseUpCommand command : sent) {
            if (command.cmd.equals("ggs") && new JSONObject(command.data).optString("cmd").equals("A2")) {
                out.add(new JSONObject(command.data));
            }
        }
        return out;
    }

    private List<JSONObject> sentA2() throws Exception {
        return sentA2(sent);
    }

    static TextView button(Dialog dialog, int index) {
        return (TextView) ((ViewGroup) dialog.findViewById(R.id.button_layout)).getChildAt(index);
    }

    /** The body of the next request to this path, which is answered with {"status":"OK"}. */
    static AtomicReference<String> capture(LocalBackend backend, String path) {
        AtomicReference<String> body = new AtomicReference<>();
        backend.on(path, exchange -> {
            body.set(backend.body());
            byte[] out = "{\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        return body;
    }

    static void await(AtomicReference<String> body) throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        while (body.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    private Dialog openReport() {
        new ArrivalConfirmDialog(activity, manager, "W1", ServiceType.Dph).show3();
        Dialog confirm = ShadowDialog.getLatestDialog();
        button(confirm, 0).performClick();
        assertFalse(confirm.isShowing());
        Dialog report = ShadowDialog.getLatestDialog();
        assertEquals("請客服幫忙按到達", title(report));
        return report;
    }

    @Test
    public void acceptingTheFeeReportsArrivalAndFilesTheClaim() throws Exception {
        Dialog report = openReport();
        TextView finish = button(report, 0);
        assertFalse(finish.isEnabled());

        ((ViewGroup) report.findViewById(R.id.corner_root)).getChildAt(1).performClick();
        assertTrue(finish.isEnabled());
        AtomicReference<String> protest = capture(backend, "/api/v3.0/protest");
        finish.performClick();
        await(protest);

        assertFalse(report.isShowing());
        JSONObject a2 = sentA2().get(0);
        assertEquals("W1", a2.getString("workid"));
        assertEquals("A2", a2.getString("mode"));
        assertEquals("1", a2.getString("help"));
        JSONObject claim = new JSONObject(protest.get());
        assertEquals("W1", claim.getString("WorkId"));
        assertEquals("1", claim.getString("Type"));
        assertEquals("1", claim.getString("ClaimType"));
    }

    @Test
    public void notYetThereCannotBeConfirmedAndGoingBackSendsNothing() throws Exception {
        AtomicReference<String> protest = capture(backend, "/api/v3.0/protest");
        Dialog report = openReport();
        ((ViewGroup) report.findViewById(R.id.corner_root)).getChildAt(0).performClick();
        assertFalse(button(report, 0).isEnabled());

        button(report, 1).performClick();
        assertFalse(report.isShowing());
        assertTrue(sentA2().isEmpty());
        Thread.sleep(100);
        assertNull(protest.get());
    }

    @Test
    public void goingBackFromTheConfirmOpensNothing() {
        new ArrivalConfirmDialog(activity, manager, "W1", ServiceType.Dph).show3();
        Dialog confirm = ShadowDialog.getLatestDialog();
        button(confirm, 1).performClick();

        assertFalse(confirm.isShowing());
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }
}
