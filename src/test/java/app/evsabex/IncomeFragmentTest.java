package app.evsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/** The income tab: the driver's score from the server, the auto-bid switches, the guide and the function grid. */
@RunWith(RobolectricTestRunner.class)
public class IncomeFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private AppCompatActivity activity;
    private final AtomicInteger scoreAsks = new AtomicInteger();
    private volatile String score = "{\"title\":\"\",\"body\":\"\"}";

    /** Score requests are counted, so each test waits for its own before the backend closes. */
    @Before
    public void answerScores() {
        backend.on("/drv_score/", exchange -> {
            byte[] out = score.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
            scoreAsks.incrementAndGet();
        });
    }

    private View show() throws InterruptedException {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        IncomeFragment fragment = new IncomeFragment();
        int asked = scoreAsks.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        long end = System.currentTimeMillis() + 1500;
        while (scoreAsks.get() == asked && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return fragment.requireView();
    }

    private static void await(TextView label) throws InterruptedException {
        long end = System.currentTimeMillis() + 1500;
        while (label.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void showsTheScoreAndTheFunctionGrid() throws Exception {
        score = "{\"title\":\"85\",\"body\":\"本月評分良好\"}";
        View root = show();
        TextView body = root.findViewById(R.id.label_four);
        await(body);

        assertEquals("本月評分良好", body.getText().toString());
        assertEquals(" 85", ((TextView) root.findViewById(R.id.label_five)).getText().toString());
        assertEquals("/drv_score/cgi/get.do/getDrvScoreMessage", backend.path());
        assertTrue(((RecyclerView) root.findViewById(R.id.list)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void autoBidSwitchStartsFromAndStoresItsSetting() throws Exception {
        GlobalState.isTripStarted = false;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PrefsHelper.writeBoolean(activity, PrefsHelper.dphVarsPrefs, "auto_bid_on", true);
        View root = show();
        CompoundButton autoBid = root.findViewById(R.id.second_switch);
        assertTrue(autoBid.isChecked());
        assertTrue(GlobalState.isTripStarted);

        autoBid.setChecked(false);
        assertEquals(false, PrefsHelper.readBoolean(activity, PrefsHelper.dphVarsPrefs, "auto_bid_on", true));
        CompoundButton overlay = root.findViewById(R.id.first_switch);
        overlay.setChecked(!overlay.isChecked());
        assertEquals(overlay.isChecked(), PrefsHelper.readBoolean(activity, PrefsHelper.dphVarsPrefs, "auto_overlay", !overlay.isChecked()));
        assertEquals(overlay.isChecked(), GlobalState.isLocationListening());
    }

    @Test
    public void guideShowsOnlyForNewOrderDrivers() throws Exception {
        GlobalState.newOrderFlag = "N";
        assertEquals(View.GONE, show().findViewById(R.id.label_two).getVisibility());
        GlobalState.newOrderFlag = "Y";
        assertEquals(View.VISIBLE, show().findViewById(R.id.label_two).getVisibility());
    }
}
