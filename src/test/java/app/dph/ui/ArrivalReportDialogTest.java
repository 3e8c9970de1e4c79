package app.dph.ui;

import static app.dph.ui.ArriveReportDialogTest.await;
import static app.dph.ui.ArriveReportDialogTest.button;
import static app.dph.ui.ArriveReportDialogTest.capture;
import static app.dph.ui.ArriveReportDialogTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.event.BaseUpCommand;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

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

/** Asking the service desk to press "on board": the pickup dialog, then the report with its three options. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalReportDialogTest {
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

    private Dialog openReport() {
        new PickupDialog(activity, manager, "W2", ServiceType.Book, false).show3();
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
        Dialog report = openReport();
        assertFalse(button(report, 0).isEnabled());
        choose(report, 1);
        AtomicReference<String> protest = capture(backend, "/api/v3.0/protest");
        button(report, 0).performClick();
        await(protest);

        JSONObject a2 = ArriveReportDialogTest.sentA2(sent).get(0);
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
        Dialog report = openReport();
        choose(report, 2);
        button(report, 0).performClick();

        assertFalse(report.isShowing());
        assertTrue(ArriveReportDialogTest.sentA2(sent).isEmpty());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("請到現場，載客再按上車，避免乘客客訴。",
                ((TextView) warning.findViewById(R.id.message)).getText().toString());
        ((ViewGroup) warning.findViewById(R.id.vertical_actions)).getChildAt(0).performClick();
        assertEquals("車需在上車地，才能按上車", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void appPickupAsksTheAppPassengerToPressOnBoard() throws Exception {
        new PickupDialog(activity, manager, "W3", ServiceType.Dph, true).show3();
        Dialog pickup = ShadowDialog.getLatestDialog();
        assertEquals("我請APP乘客按上車", button(pickup, 0).getText().toString());
        AtomicReference<String> onCar = capture(backend, "/ccapp/cgi/get.do/widMkOnCarRequest");
        button(pickup, 0).performClick();
        await(onCar);

        assertFalse(pickup.isShowing());
        assertEquals("W3", new JSONObject(onCar.get()).getString("work_id"));
    }
}
