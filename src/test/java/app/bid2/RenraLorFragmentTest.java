package app.bid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bid3.NormalOrder;
import app.event.BaseUpCommand;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScreenFixture;

/** The bid popup, pushed by MainActivity.showOrder: a tapped choice or the timeout goes up as the ldph answer. */
@RunWith(RobolectricTestRunner.class)
public class RenraLorFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onUp(BaseUpCommand command) throws Exception {
        if (command.cmd.equals("ldph")) {
            answers.add(new JSONObject(command.data));
        }
    }

    @Before
    public void openMain() throws Exception {
        fixture.main(new Fragment());
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        for (Object subscriber : new Object[] {this, fixture.main()}) {
            if (EventBus.getDefault().isRegistered(subscriber)) {
                EventBus.getDefault().unregister(subscriber);
            }
        }
    }

    private Fragment offer(int countdown) throws Exception {
        return offer("baby", 0, countdown);
    }

    /** An instant order of kind cmd shown at the meter's order stage; the popup, or null when none opened. */
    private Fragment offer(String cmd, int orderStage, int countdown) throws Exception {
        // Database connections earlier screens left open are finalized (and reported) now, not within the popup's
        // 300 ms click block.
        System.gc();
        System.runFinalization();
        GlobalState.dutyStatus = 0;
        GlobalState.onDuty = 1;
        GlobalState.orderStage = orderStage;
        fixture.main().showOrder(new NormalOrder(new JSONObject().put("cmd", cmd).put("data", new JSONObject()
                .put("wid", "W9").put("msg", "台北車站").put("gpsy", 25.04).put("gpsx", 121.51).put("countdown", countdown))));
        shadowOf(Looper.getMainLooper()).idle();
        return fixture.main().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RenraLorFragment).findFirst().orElse(null);
    }

    @Test
    public void anOrderWhileWaitingForOrdersOpensButNotWhileCarrying() throws Exception {
        assertEquals(null, offer("bid", 0, 15));
        assertTrue(offer("bid", 9, 15).isAdded());
    }

    @Test
    public void choiceTappedAfterTheClickBlockIsAnsweredAndThePopupCloses() throws Exception {
        Fragment popup = offer(15);
        TextView choice = popup.requireView().findViewById(R.id.item_one).findViewById(R.id.primaryText);
        assertEquals("3分鐘", choice.getText().toString());
        assertEquals("放棄", ((TextView) popup.requireView().findViewById(R.id.extra_button)).getText().toString());
        // A tap at once may be meant for the screen before: it is ignored.
        popup.requireView().findViewById(R.id.item_one).performClick();
        assertTrue(answers.isEmpty());

        Thread.sleep(350);
        popup.requireView().findViewById(R.id.item_one).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("W9", answers.get(0).getString("wid"));
        assertEquals("1", answers.get(0).getString("bid"));
        assertFalse(popup.isAdded());
    }

    @Test
    public void unansweredBidTimesOutWithZero() throws Exception {
        Fragment popup = offer(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("0", answers.get(0).getString("bid"));
        assertTrue(!popup.isAdded());
    }

    @Test
    public void popupWhoseViewGoesKeepsCountingUntilItCloses() throws Exception {
        Fragment popup = offer(1);
        // A screen over it may take its view (the tab navigator's detach): the popup stays open and counting.
        popup.getParentFragmentManager().beginTransaction().detach(popup).commitNow();
        assertTrue(GlobalState.isPopupOpen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("0", answers.get(0).getString("bid"));
        assertFalse(GlobalState.isPopupOpen());
    }
}
