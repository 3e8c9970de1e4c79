package app.dph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioGroup;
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

/**
 * Asking the service desk to press "arrived" (confirm dialog, then a report with two options) or
 * "on board" (pickup dialog, then a report with three options).
 */
@RunWith(RobolectricTestRunner.class)
public class HelpRequestDialogsTest {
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
    }

    private List<JSONObject> sentA2() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (BaseUpCommand command : sent) {
            if (command.cmd.equals("ggs") && new JSONObject(command.data).optString("cmd").equals("A2")) {
                out.add(new JSONObject(command.data));
            }
        }
        return out;
    }

    private static TextView button(Dialog dialog, int index) {
        return (TextView) ((ViewGroup) dialog.findViewById(R.id.button_layout)).getChildAt(index);
    }

    /** The body of the next request to this path, which is answered with {"status":"OK"}. */
    private static AtomicReference<String> capture(LocalBackend backend, String path) {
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

    private static void await(AtomicReference<String> body) throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        while (body.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    private Dialog openArrivalReport() {
        new ArrivalConfirmDialog(activity, manager, "W1", ServiceType.Dph).show();
        Dialog confirm = ShadowDialog.getLatestDialog();
        button(confirm, 0).performClick();
        assertFalse(confirm.isShowing());
        Dialog report = ShadowDialog.getLatestDialog();
        assertEquals("請客服幫忙按到達", title(report));
        return report;
    }

    @Test
    public void acceptingTheFeeReportsArrivalAndFilesTheClaim() throws Exception {
        Dialog report = openArrivalReport();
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
        Dialog report = openArrivalReport();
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
        new ArrivalConfirmDialog(activity, manager, "W1", ServiceType.Dph).show();
        Dialog confirm = ShadowDialog.getLatestDialog();
        button(confirm, 1).performClick();

        assertFalse(confirm.isShowing());
        assertEquals(confirm, ShadowDialog.getLatestDialog());
    }

    private Dialog openOnBoardReport() {
        new PickupDialog(activity, manager, "W2", ServiceType.Book, false).show();
        Dialog pickup = ShadowDialog.getLatestDialog();
        button(pickup, 0).performClick();
        assertFalse(pickup.isShowing());
        Dialog report = ShadowDialog.getLatestDialog();
        assertEquals("請客服幫忙按上車", title(report));
        return report;
    }

    private static void choose(Dialog report, int index) {
        RadioGroup group = report.findViewById(R.id.option_group);
        group.getChildAt(index).performClick();
    }

    @Test
    public void pickedUpPassengerIsReportedAndClaimed() throws Exception {
        Dialog report = openOnBoardReport();
        assertFalse(button(report, 0).isEnabled());
        choose(report, 1);
        AtomicReference<String> protest = capture(backend, "/api/v3.0/protest");
        button(report, 0).performClick();
        await(protest);

        JSONObject a2 = sentA2().get(0);
        assertEquals("W2", a2.getString("workid"));
        assertEquals("1", a2.getString("help"));
        JSONObject claim = new JSONObject(protest.get());
        assertEquals("2", claim.getString("WorkIdType"));
        assertEquals("2", claim.getString("Type"));
        assertEquals("2", claim.getString("ClaimType"));
        assertEquals("司機說已載客離開", claim.getString("ClaimReason"));
    }

    @Test
    public void notThereYetWarnsAndLeadsBackToPickup() throws Exception {
        Dialog report = openOnBoardReport();
        choose(report, 2);
        button(report, 0).performClick();

        assertFalse(report.isShowing());
        assertTrue(sentA2().isEmpty());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("請到現場，載客再按上車，避免乘客客訴。",
                ((TextView) warning.findViewById(R.id.message)).getText().toString());
        ((ViewGroup) warning.findViewById(R.id.vertical_actions)).getChildAt(0).performClick();
        assertEquals("車需在上車地，才能按上車", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void appPickupAsksTheAppPassengerToPressOnBoard() throws Exception {
        new PickupDialog(activity, manager, "W3", ServiceType.Dph, true).show();
        Dialog pickup = ShadowDialog.getLatestDialog();
        assertEquals("我請APP乘客按上車", button(pickup, 0).getText().toString());
        AtomicReference<String> onCar = capture(backend, "/ccapp/cgi/get.do/widMkOnCarRequest");
        button(pickup, 0).performClick();
        await(onCar);

        assertFalse(pickup.isShowing());
        assertEquals("W3", new JSONObject(onCar.get()).getString("work_id"));
    }
}
