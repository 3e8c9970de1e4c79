package app.dph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import app.analytics.CommandFactory;
import app.pay.model.SigningItem;
import app.settings.SettingsFragment;
import app.signing.SigningFragment;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/**
 * The system commands DphTaskManager hands to the app.dph handlers, which read their values under the
 * message's "data": a jump to a page, a bottom-bar badge, and the trip chat's topic request.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemCommandsTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void aJumpOpensItsPage() throws Exception {
        MainActivity main = fixture.main(new Fragment());

        EventBus.getDefault().post(CommandFactory.buildJumpTab("skills", new JSONObject()));

        assertTrue(MainLoop.until(() -> MainScreen.shown(main, SettingsFragment.class) != null));
    }

    @Test
    public void aQrJumpToASigningItemHandsTheSigningScreenItsAmount() throws Exception {
        JSONObject item = new JSONObject().put("Id", "S9");
        for (String key : new String[] {"IconUrl", "Name", "AmountNavTitle", "AmountMessageCash", "AmountMessageQr",
                "NoSignAlertMessage", "PhoneNavTitle", "PhoneMessage", "Phone", "PaymentInformation",
                "NoCompanyAlertMessage", "WaitPhoneMessage", "PaymentDetail"}) {
            item.put(key, "");
        }
        GlobalState.connectionManager.getItemsById().put("S9", new SigningItem(item));
        try {
            MainActivity main = fixture.main(new Fragment());

            EventBus.getDefault().post(CommandFactory.buildJumpTab("qr", new JSONObject().put("Id", "S9").put("cash", "250")));

            assertTrue(MainLoop.until(() -> MainScreen.shown(main, SigningFragment.class) != null));
            assertEquals(250, MainScreen.shown(main, SigningFragment.class).requireArguments().getInt("cash", -1));
        } finally {
            GlobalState.connectionManager.getItemsById().remove("S9");
        }
    }

    /**
     * Runs the post to a live value that an earlier test left on its main looper (each test's looper starts empty):
     * until it has run, the live value drops every later post.
     */
    private static void runLeftPost(LiveData<?> live) {
        if (ReflectionHelpers.getField(live, "mPendingData") != ReflectionHelpers.getStaticField(LiveData.class, "NOT_SET")) {
            ((Runnable) ReflectionHelpers.getField(live, "mPostValueRunnable")).run();
        }
    }

    @Test
    public void aBadgeCountsOnItsTabButNotOnTheTabShown() throws Exception {
        runLeftPost(GlobalState.getOrderCountLive());
        runLeftPost(GlobalState.getWaitCountLive());
        MainActivity main = fixture.main(new Fragment());
        TextView home = main.findViewById(R.id.tab_home);
        TextView order = main.findViewById(R.id.tab_order);
        String homeTitle = home.getText().toString();

        EventBus.getDefault().post(TabBadgeAction.Companion.buildBadgeSet(TabBadgeAction.Companion.getFirstTabId(), 3));
        EventBus.getDefault().post(TabBadgeAction.Companion.buildBadgeSet(TabBadgeAction.Companion.getSecondTabId(), 4));
        assertTrue(MainLoop.until(() -> order.getText().toString().endsWith("(4)")));
        assertEquals(homeTitle, home.getText().toString());

        EventBus.getDefault().post(TabBadgeAction.Companion.buildBadgeSet(TabBadgeAction.Companion.getSecondTabId(), -1));
        assertTrue(MainLoop.until(() -> order.getText().toString().endsWith("(5)")));
    }

    @Test
    public void theTripChatTopicIsAskedForItsWorkId() throws Exception {
        AtomicReference<String> asked = fixture.backend().answer("/ccapp/cgi/get.do/widMqttTopic", "{\"status\":\"ERR\"}");

        EventBus.getDefault().post(MqttTopicFetcher.Companion.buildTopicRequest("W7", "台北車站", "Dispatch"));

        assertTrue(MainLoop.until(() -> asked.get() != null));
        assertTrue(asked.get(), asked.get().contains("\"work_id\":\"W7\""));
    }
}
