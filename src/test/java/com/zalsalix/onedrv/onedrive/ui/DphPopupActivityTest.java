package com.zalsalix.onedrv.onedrive.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.event.EventMessage;
import app.net2.PrefsHelper;
import app.state.GlobalState;
import testsupport.LocalBackend;

/** A dispatch popup: opened by MainActivity with the popup info, it closes once that info is gone. */
@RunWith(RobolectricTestRunner.class)
public class DphPopupActivityTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    /** A plain priced popup that expires in ten minutes. */
    private static final String POPUP = "{\"type\":\"B2\",\"workid\":\"w1\",\"msg\":\"{北門} 上車\",\"expiration_time\":"
            + (System.currentTimeMillis() / 1000 + 600) + "}";

    private ActivityController<DphPopupActivity> controller;

    /** The popup is marked active until destroyed, and later tests' orders are dropped while it is. */
    @After
    public void close() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        controller.pause().stop().destroy();
    }

    private DphPopupActivity open(JSONObject info) {
        return open(info, POPUP);
    }

    private DphPopupActivity open(JSONObject info, String popupInfo) {
        Application app = RuntimeEnvironment.getApplication();
        DphTaskManager manager = Robolectric.buildService(DphTaskManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DphTaskManager.class),
                new ComponentName(app, DphTaskManager.class), manager.onBind(new Intent()));
        ((MainApplication) app).bindTaskManager(null);
        shadowOf(Looper.getMainLooper()).idle();
        GlobalState.extraInfo = info;
        Intent intent = new Intent(app, DphPopupActivity.class).putExtra("data", new String[]{popupInfo});
        // The stored orientation is the one the host's screen already has (none requested), so
        // the popup is built at once instead of after an orientation change.
        PrefsHelper.writeInt(app, PrefsHelper.dphVarsPrefs, "orientateScreen", -1);
        controller = Robolectric.buildActivity(DphPopupActivity.class, intent).setup();
        return controller.get();
    }

    /** A task manager takes the fleet's book packet (data) as the socket hands it on; the popup info it queues. */
    private static JSONObject offered(JSONObject data) throws Exception {
        Robolectric.buildService(DphTaskManager.class).create();
        GlobalState.extraInfo = null;
        EventBus.getDefault().post(new EventMessage(new JSONObject()
                .put("info", new JSONObject().put("svcid", "book").put("path", "ggs")).put("data", data)));
        settle(() -> GlobalState.extraInfo != null);
        return GlobalState.extraInfo;
    }

    /** Runs the app's loopers until the condition holds (a tenth of a second at most). */
    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void showsThePopupWhileItsInfoStands() throws Exception {
        DphPopupActivity popup = open(new JSONObject(POPUP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DphPopupActivity.isActive);
        assertFalse(popup.isFinishing());
        assertTrue(popup.isBusy());
    }

    /** Its keys are taken as soon as the popup shows (DphPopup.initDeadlines), not only 12 s after it was made. */
    @Test
    public void aKeyIsTakenAsSoonAsThePopupShows() throws Exception {
        String info = new JSONObject(POPUP).put("key1", "5分").toString();
        DphPopupActivity popup = open(new JSONObject(info), info);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(400);
        popup.findViewById(R.id.RowKey1).findViewById(R.id.answer_container).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void closesBackToTheMainScreenWhenItsInfoIsGone() {
        MainActivity.resultReturned = true;
        DphPopupActivity popup = open(null);
        assertTrue(popup.isFinishing());
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * A booking (book M1) as the task manager hands it on: its message and key show in the popup,
     * the give-up key follows the fleet's packet (none here), and no button stands there without its word.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen
    public void aBookingShowsItsMessageAndKeysAsTheFleetSendsThem() throws Exception {
        JSONObject booking = offered(new JSONObject().put("cmd", "M1").put("wid", "W3").put("svcName", "預約單")
                .put("msg", "明早 07:30 {松仁路100號}").put("timeout", 30).put("key1", "接單")
                .put("key2", "").put("key3", "").put("key4", "").put("giveupKey", ""));
        DphPopupActivity popup = open(booking, booking.toString());
        shadowOf(Looper.getMainLooper()).idle();

        Rect shown = new Rect();
        TextView message = popup.findViewById(R.id.tv_query_assign_message);
        assertEquals("明早 07:30 {松仁路100號}", message.getText().toString());
        assertTrue(message.getGlobalVisibleRect(shown));
        View key = ((ViewGroup) popup.findViewById(R.id.RowKey1)).getChildAt(0);
        assertEquals("接單", ((TextView) key.findViewById(R.id.answer_title)).getText().toString());
        assertTrue(key.getGlobalVisibleRect(shown));
        assertFalse(popup.findViewById(R.id.giveUpButton).isShown());
        assertEquals(0, wordlessButtons(popup.getWindow().getDecorView())); // the other popups' keys stay hidden
    }

    /**
     * The Bx order's popup (CountdownRenraLor): its ▲/▼ message and tip, its countdown and its keys with 放棄 show
     * within a phone's screen, the countdown's white on a dark ground.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text measured as drawn
    public void aBxPopupShowsItsMessageCountdownAndKeysOnTheScreen() throws Exception {
        String info = new JSONObject(POPUP).put("type", "Bx").put("msg", "{信義路五段7號} 台北101").put("msg2", "往松山機場")
                .put("tipMsg", "行李兩件").put("gpsx", 121.5648).put("gpsy", 25.0336).put("key1Text", "3分")
                .put("key2Text", "6分").put("key3Text", "9分").put("key4Text", "15分").toString();
        DphPopupActivity popup = open(new JSONObject(info), info);
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[]{R.id.tv_countdown, R.id.tv_secondary_msg, R.id.tv_hint, R.id.row_answer_key4, R.id.btn_ignore}) {
            assertFullyShown(popup.findViewById(id));
        }
        assertEquals(0, wordlessButtons(popup.getWindow().getDecorView()));
        TextView countdown = popup.findViewById(R.id.tv_countdown);
        assertEquals(android.graphics.Color.WHITE, countdown.getCurrentTextColor());
        assertEquals(popup.getColor(R.color.popup_info_bg), ((android.graphics.drawable.ColorDrawable) countdown.getBackground()).getColor());
    }

    /** The view shows on the screen whole, not cut by the popup's pane. */
    private static void assertFullyShown(View view) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        assertEquals(view.getHeight(), shown.height());
    }

    /** The buttons shown with no word on them. */
    private static int wordlessButtons(View view) {
        if (!view.isShown()) return 0;
        if (view instanceof android.widget.Button) return ((TextView) view).getText().length() == 0 ? 1 : 0;
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += wordlessButtons(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /**
     * A book Z as the task manager hands it on: its booking popup (BookingPopup) shows the booking time, the pickup and
     * the drop-off and the accept key, whose answer goes up.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text measured as drawn
    public void aBookZShowsItsBookingPopupAndItsKeyAnswers() throws Exception {
        JSONObject booking = offered(new JSONObject().put("cmd", "Z").put("workid", "W5").put("msg", "{敦化南路二段76號} 上車")
                .put("to_msg", "松山機場").put("book_time", "2026-12-17 08:00:00").put("show_time", "12/17 08:00")
                .put("showmode", "1").put("timeout", 30).put("key1", "接單").put("key2", "").put("key3", "")
                .put("key4", "").put("giveupKey", "放棄").put("fare_str", "預估車資 350 元"));
        DphPopupActivity popup = open(booking, booking.toString());
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().register(this);

        String message = ((TextView) popup.findViewById(R.id.popup_message)).getText().toString();
        assertTrue(message.contains("12/17 08:00") && message.contains("敦化南路二段76號") && message.contains("松山機場"));
        TextView accept = popup.findViewById(R.id.popup_primary_button);
        assertEquals("接單", accept.getText().toString());
        for (int id : new int[]{R.id.popup_countdown, R.id.popup_message, R.id.popup_fare_text, R.id.popup_secondary_button}) {
            assertFullyShown(popup.findViewById(id));
        }
        Thread.sleep(400);
        accept.performClick();
        settle(() -> GlobalState.extraInfo == null);
        assertTrue(popup.isFinishing());
        assertNull(GlobalState.extraInfo);
        assertTrue(sent.contains("book ggs Y/1/W5/1"));
    }

    private final java.util.List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The text commands the app sends up (service, path, text). */
    @org.greenrobot.eventbus.Subscribe
    public void onUp(app.event.BaseUpCommand command) {
        if (command.method.equals("sBaseUpCmdStr")) sent.add(command.svcId + " " + command.cmd + " " + command.data);
    }
}
