/*
 * Shows one incoming bid as a full-screen popup with a map, a route, a countdown and answer
 * buttons, and returns the driver's answer. The bid arrives in the fragment arguments under
 * "data". onCreateView records its start time and starts the countdown, and onViewCreated picks a
 * layout from its bar value, its class and the simple-bid mode. Route data is fetched or reused
 * and drawn once both the view and the map exist. Every answer path (button, title tap, timeout,
 * remote result or list flush) writes an answer code onto the bid and then calls closeBid, which
 * reports it and pops the fragment. Buttons obey two click-block deadlines shared by the handlers.
 */
package app.bid2;

import com.zalsalix.onedrv.onedrive.R;
import org.greenrobot.eventbus.EventBus;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.binding.DetailDialogBinding;
import app.binding.ItemTwoLabelBinding;

import app.state.BookingMessages;
import app.state.GlobalState;
import app.state.ListType;

import app.menuconfig.ServiceConfig;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import overlay.PopupBuilder;

import route.OsmRouteTask;
import route.RouteInfo;

import reserve.ActionCallback;
import reserve.BaseMainFragment;

import java.io.Serializable;
import java.util.List;

import app.event.EventMessage;

import app.analytics.CommandFactory;

import logging.Logger2;

import app.bid3.BidTask;
import app.bid3.NormalOrder;
import app.bid3.SpecialOrder;
import app.bid3.TimedBid;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.PrefsHelper;
import app.net2.JsonMessages;
import app.net2.ResourceUtils;
import app.net2.SpeechHelper;

/**
 * Registered as the task manager's chat listener in onCreate and unregistered in onDestroy. Also
 * receives the GoogleMap through getMapAsync in onViewCreated.
 */
public class RenraLorFragment extends BaseMainFragment implements ActionCallback, DphTaskManager.CallbackListener, OnMapReadyCallback {
    /**
     * Host activity; onAttach casts the context, so this fragment can only be attached to a
     * MainActivity.
     */
    private MainActivity activity;
    /**
     * Null until onMapReady runs; showBidWhenReady and bindBidWhenReady poll until it is set.
     */
    private GoogleMap map;
    /**
     * Set to null in onDestroy; posted callbacks and async route results check it before touching
     * views.
     */
    private DetailDialogBinding binding;
    /**
     * Holds the answer code that closeBid reports; it is also written back into the arguments so
     * saved state keeps the answer.
     */
    private BidTask bid;
    /**
     * Stays null if the activity had no task manager in onCreate.
     */
    private DphTaskManager taskManager;
    private CountDownTimer countdownTimer;
    // Clicks before these times are ignored, so a tap meant for an earlier screen does not answer the bid.
    private long bigClickBlockUntil;
    /**
     * Guards accept-style buttons (positive button and choice slots), while bigClickBlockUntil
     * guards reject/skip-style buttons.
     */
    private long smallClickBlockUntil;
    /**
     * Set by showTask; when a later onResult carries this id, the action popup is dismissed.
     */
    private String pendingId;
    private String groupId;
    /**
     * Level from the last showTask; canShow and the message switch in onConfirmClick read it.
     */
    private String bidType;
    /**
     * Carries the delayed retries and fallbacks of the route/map flow; bindBidWhenReady and
     * onDestroy clear every callback on it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Main-looper handler created in startCountdown and used to deliver each tick's seconds to the
     * views.
     */
    private android.os.Handler tickHandler;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        activity = (MainActivity) ctx;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedState) {
        // The popup-open flag set here is cleared again in onDestroy and in onConfirmClick.
        super.onCreate(savedState);
        GlobalState.setPopupOpen(true);
        DphTaskManager tm = activity.getTaskManager();
        if (tm != null) {
            tm.setChatListener(this);
            taskManager = tm;
        }
        GlobalState.setLastPingTime(System.currentTimeMillis() - 3000);
        // Both windows start 3000 ms long because no view exists yet; startBidTimers later
        // shortens them to 1000 ms and 300 ms from the first layout.
        bigClickBlockUntil = System.currentTimeMillis() + 3000;
        smallClickBlockUntil = System.currentTimeMillis() + 3000;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        binding = DetailDialogBinding.inflate(inflater, container, false);
        binding.textTwo.setVisibility(View.GONE);

        Bundle args = getArguments();
        if (args != null) {
            Serializable data = args.getSerializable("data");
            if (data instanceof BidTask) {
                bid = (BidTask) data;
            }
            // The start time is recorded only once and written back into the arguments. A
            // recreated fragment therefore keeps the original deadline and continues the countdown
            // instead of restarting it.
            if (bid.getStartedAt() == 0) {
                bid.recordStart();
                args.putSerializable("data", bid);
                setArguments(args);
            }
        }
        taskManager.logLdphList(bid);
        // Only bar 0 loads the route and map overlay; bids with bar 1 or 2 show their layout
        // without it.
        if (bid.getBar() == 0) {
            showBidWhenReady();
        }
        // The countdown starts before the view is returned, so ticks may arrive while binding is
        // still being filled; showRemaining checks binding first.
        startCountdown();
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with flushPendingFragments in onStop.
        activity.collectFragmentsForPost();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            Log.d("Fragment_Stack", "CUR: DLDF_RES   Fragment_Stack: " + fragments.size());
            if (fragments.size() == 2) {
                Fragment prev = fragments.get(1);
                Log.d("Fragment_Page", prev.toString());
            }
        }
        // The deadline is the start time plus getType() seconds; for example, start 10,000 ms with
        // type 15 gives 25,000 ms. A fragment resumed after that point closes at once without
        // showing the prompt.
        long endTime = bid.getStartedAt() + bid.getType() * 1000L;
        if (System.currentTimeMillis() > endTime) {
            closeBid();
            return;
        }
        bid.showBidPrompt(taskManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binding = null;
        mainHandler.removeCallbacksAndMessages(null);
        // Cancelling keeps onFinish from answering "0" after the popup is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        taskManager.setChatListener(null);
        GlobalState.setPopupOpen(false);
        // Posts the same POP command that onConfirmClick posts, and dismisses any action popup
        // still open.
        EventMessage deferred = new EventMessage(JsonMessages.dphCommand("POP", ""));
        EventBus.getDefault().post(deferred);
        PopupBuilder.dismiss(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.flushPendingFragments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        SupportMapFragment mapFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.bid_map);
        mapFrag.getMapAsync(this);

        binding.textOne.setLines(5);
        binding.textOne.setText(bid.getDescription(activity));
        binding.textOne.setMovementMethod(new ScrollingMovementMethod());
        String waitText = formatWaitText(bid);
        binding.titleText.setText(waitText);
        // Tapping the title answers "d" and closes the bid with no click-block check.
        binding.titleText.setOnClickListener(this::onDetailsClick);

        if (!bid.getNote().isEmpty()) {
            binding.textSix.setVisibility(View.VISIBLE);
            binding.textSix.setText(bid.getNote());
        }

        // The first matching branch wins, so bar 2 shows the upgrade layout whatever the bid's
        // class. If no branch matches, no answer layout is bound and no sound is played. Each
        // branch plays the bid's note as a sound through sendStat.
        if (bid.getBar() == 2) {
            bindUpgradeRequired(bid);
            sendStat(bid.getNote());
        } else if (bid instanceof SpecialOrder) {
            bindStandardOffer((SpecialOrder) bid);
            sendStat(bid.getNote());
        } else if (bid instanceof TimedBid && bid.getCmd().equals("baby")) {
            bindEntry((TimedBid) bid);
            sendStat(bid.getNote());
        } else if (bid instanceof NormalOrder && GlobalState.isSimpleBidMode()) {
            bindPlainBid(bid);
            sendStat(bid.getNote());
        } else if (bid instanceof TimedBid && !GlobalState.isSimpleBidMode()) {
            bindEntry((TimedBid) bid);
            sendStat(bid.getNote());
        }
        // The body height scales with the screen factor; for example, a scaleFactor of 3 gives 210
        // px.
        binding.bodyLayout.getLayoutParams().height = (int) (GlobalState.scaleFactor * 70);
        // Posting runs startBidTimers after the view is attached, so the click windows and the
        // screen event count from the moment the popup first appears.
        binding.getRoot().post(this::startBidTimers);
    }

    @Override
    public boolean canShow(String callerId) {
        if (callerId.equals("BxUpgrade")) {
            return false;
        }
        if (bidType != null && !bidType.isEmpty()) {
            if (bidType.equals("BP")) {
                return false;
            }
            if (bidType.equals("Mx")) {
                return false;
            }
            if (bidType.equals("Mxg")) {
                return false;
            }
            if (bidType.equals("Bx") && callerId.equals("BP")) {
                return true;
            }
            if (!bidType.equals("Bx2") || callerId.equals("BP") || callerId.equals("Bx") || callerId.equals("Mx") || callerId.equals("Mxg")) {
            }
        }
        return true;
    }

    @Override
    public boolean isOnline() {
        if (bid == null) {
            return true;
        }
        return bid.isFinished();
    }

    /**
     * A ready bid waits, retrying every second, until both the view and the map exist before
     * binding. Otherwise a route is requested from the current location to the bid's point, and
     * the result is bound by the callbacks below.
     */
    private void showBidWhenReady() {
        if (bid.isReady()) {
            if (binding != null && map != null) {
                bindEntryExtras();
                bindBidWhenReady();
            } else {
                // View or map not ready yet; try again shortly.
                mainHandler.postDelayed(() -> showBidWhenReady(), 1000L);
            }
        } else {
            String workId = bid.getWid();
            OsmRouteTask task = new OsmRouteTask(activity, new AsyncTaskCallback<RouteInfo>() {
                @Override
                public void onSuccess(RouteInfo info) {
                    bid.bindBidInfo(info);
                    bindBidWhenReady();
                    bindEntryExtras();
                }
                @Override
                public void onFail(String err) {
                    if (bid instanceof TimedBid) {
                        bindEntry((TimedBid) bid);
                    }
                }
            }, "osm");
            // The origin coordinates are passed as strings built from the stored current latitude
            // and longitude.
            task.setOriginCoords(String.valueOf(GlobalState.getCurrentLatitude()), String.valueOf(GlobalState.getCurrentLongitude()));
            task.setDestination(bid.getLatLng());
            task.setWorkId(workId);
            task.setBidType(bid.getCmd());
            task.executeInBackground();
            // Fallback for slow routes: after two seconds, showStandardOffer binds the entry
            // layout, but only if the bid is also a TimedBid.
            if (bid instanceof NormalOrder) {
                mainHandler.postDelayed(() -> showStandardOffer(), 2000L);
            }
        }
    }

    @Override
    public void onResult(String eventType, String code) {
        if (binding == null) {
            return;
        }
        if (bid != null) {
            if (bid.getWid().equals(eventType)) {
                binding.getRoot().post(() -> endBid(code));
            }
            if (pendingId != null && pendingId.equals(eventType)) {
                binding.getRoot().post(() -> closeDialog());
            }
        }
    }

    private String formatWaitText(BidTask bid) {
        // Any parse failure, such as null or non-numeric text, falls back to 3 minutes. Values
        // under 10 use the longer suffix: "5" gives "5分鐘\n停此客" and "12" gives "12分\n停此客".
        try {
            String mins = bid.getHalt();
            int minutes = Integer.parseInt(mins);
            return minutes < 10 ? mins + "分鐘\n停此客" : mins + "分\n停此客";
        } catch (Exception e) {
            return "3分鐘\n停此客";
        }
    }

    @Override
    public void flushRemote() {
        GlobalState.listManager.clear();
        if (activity != null) {
            activity.runOnUiThread(() -> autoDismiss());
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Showing the user's location on the map needs location permission already granted.
        map.setMyLocationEnabled(true);
        UiSettings ui = map.getUiSettings();
        // Only rotate and zoom gestures remain, so the user cannot pan the camera away from the
        // bid point.
        ui.setScrollGesturesEnabled(false);
        ui.setRotateGesturesEnabled(true);
        ui.setCompassEnabled(false);
        ui.setIndoorLevelPickerEnabled(false);
        ui.setMapToolbarEnabled(false);
        ui.setTiltGesturesEnabled(false);
        ui.setZoomGesturesEnabled(true);
        ui.setMyLocationButtonEnabled(false);
        MapStyleOptions adapter = new MapStyleOptions(ResourceUtils.getString(activity, R.string.map_style_json));
        map.setMapStyle(adapter);
        // Centers the camera on the bid point at zoom 17 before updateMap adds the marker and
        // route.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(bid.getLatLng(), 17f);
        map.moveCamera(center);
        updateMap();
    }

    @Override
    public void onAction() {
    }

    @Override
    public void showTask(String eventType, String source, String level) {
        // These are stored before the binding check, so canShow, onResult and onConfirmClick see
        // the latest values even when no dialog can be shown.
        pendingId = eventType;
        groupId = source;
        bidType = level;
        if (binding == null) {
            return;
        }
        binding.getRoot().post(() -> showActionDialog(level, source));
    }

    @Override
    public String currentWorkId() {
        if (bid != null && !bid.isFinished()) {
            return bid.getWid();
        }
        return null;
    }

    private void updateMap() {
        // Called from onMapReady and again from bindBidWhenReady; whichever runs with everything
        // present draws the marker and route.
        if (map == null || binding == null || bid == null) {
            return;
        }
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(bid.getLatLng(), 17f);
        map.moveCamera(zoom);
        MarkerOptions circle = new MarkerOptions().position(bid.getLatLng());
        map.addMarker(circle);
        RouteInfo info = bid.getBidInfo();
        if (info != null) {
            if (info.getBounds() != null) {
                // The camera target is confined to the route bounds, and the later fit uses zero
                // padding.
                map.setLatLngBoundsForCameraTarget(info.getBounds());
                // Fitting the bounds needs the map's size, so it waits for the map to be laid out.
                map.setOnMapLoadedCallback(() -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(info.getBounds(), 0)));
            }
            // Route summary text, then the route points as a line in the route color.
            binding.textSeven.setText(info.getSummary());
            PolylineOptions marker = new PolylineOptions();
            marker.addAll(info.getPoints());
            marker.color(ResourceUtils.getColor(activity, R.color.bid_route_line));
            map.addPolyline(marker);
        }
    }

    private void endBid(String reason) {
        // The "END" answer makes closeBid skip sending the report, since the ending came from the
        // task manager itself. The user is notified and a beep plays only when the reason code is
        // non-empty.
        bid.setAnswer("END");
        bid.setAnswerSent(true);
        closeBid();
        if (taskManager != null && !reason.isEmpty()) {
            taskManager.notifyUser(reason);
            taskManager.playSound("beep_5_20", 1);
        }
    }

    private void closeDialog() {
        // Dismisses the popup opened by showActionDialog without touching the bid.
        PopupBuilder.dismiss(activity);
    }

    private void showStandardOffer() {
        // Runs two seconds after a route request; binding may already be null by then.
        if (binding != null && bid instanceof TimedBid) {
            bindEntry((TimedBid) bid);
        }
    }

    private void showActionDialog(String callerId, String levelLabel) {
        // The popup is pinned to the top and cannot be cancelled or closed by an outside touch. It
        // closes only through its button, closeDialog or onDestroy.
        PopupBuilder.with(activity)
                .setLayout(R.layout.popup_show_button)
                .setOnBindListener((view) -> bindActionButton(callerId, levelLabel, view))
                .setGravity(Gravity.TOP)
                .setCancelable(false)
                .setOutsideTouchable(false)
                .show();
    }

    private void onConfirmClick(View v) {
        // Answers "q" with reread and has no click-block check. The hint message depends on
        // bidType "Bx", "BP" or "M1"; other values show none.
        bid.setAnswer("q");
        bid.setReread(true);
        bid.setAnswerSent(true);
        switch (bidType) {
            case "Bx":
                taskManager.showBeepMessage("首輪手動蓋單，首頁『更多』內，『增收』可改自動");
                break;
            case "BP":
                taskManager.showBeepMessage("班出手動蓋單，首頁『更多』內，『增收』可改自動");
                break;
            case "M1":
                taskManager.showBeepMessage("預約手動蓋單，首頁『更多』內，『增收』可改自動");
                break;
        }
        closeBid();
        // Repeats onDestroy's popup-flag, POP-event and dismiss steps right away, so they run
        // again when the fragment is later destroyed.
        GlobalState.setPopupOpen(false);
        EventMessage deferred = new EventMessage(JsonMessages.dphCommand("POP", ""));
        EventBus.getDefault().post(deferred);
        PopupBuilder.dismiss(activity);
    }

    private void bindActionButton(String callerId, String levelLabel, View view) {
        CornerButton btn = view.findViewById(R.id.button_close);
        // Only callerId "Mx" gets the red button tint.
        if (callerId.equals("Mx")) {
            btn.setBackgroundTintList(ColorStateList.valueOf(ResourceUtils.getColor(activity, R.color.colorAccent_red)));
        }
        btn.setText(levelLabel);
        btn.setOnClickListener(this::onConfirmClick);
    }

    private void onDetailsClick(View v) {
        bid.setAnswer("d");
        bid.setAnswerSent(true);
        closeBid();
    }

    private void startBidTimers() {
        // Restarts both windows from the first layout: a positive button or choice works from 300
        // ms after it and a negative or skip from 1000 ms after it.
        bigClickBlockUntil = System.currentTimeMillis() + 1000L;
        smallClickBlockUntil = System.currentTimeMillis() + 300L;
        sendBidScreenEvent();
    }

    private void autoDismiss() {
        // bid may be null here, and closeBid then only pops the fragment if it is on top.
        if (bid != null) {
            bid.setReread(true);
            bid.setAnswer("q");
            bid.setAnswerSent(true);
        }
        closeBid();
    }

    private void onAcceptA(SpecialOrder order, View v) {
        // Accept answers "1", guarded by the short window.
        if (System.currentTimeMillis() < smallClickBlockUntil) {
            return;
        }
        order.setAnswer("1");
        order.setAnswerSent(true);
        closeBid();
    }

    private void onRejectA(SpecialOrder order, View v) {
        // Reject answers "b", guarded by the long window.
        if (System.currentTimeMillis() < bigClickBlockUntil) {
            return;
        }
        order.setAnswer("b");
        order.setAnswerSent(true);
        closeBid();
    }

    /**
     * The extra button in the entry layout answers "b" and also marks the bid enabled.
     */
    private void onFlowE(TimedBid timed, View v) {
        if (System.currentTimeMillis() < bigClickBlockUntil) {
            return;
        }
        timed.setAnswerSent(true);
        timed.setEnabled(true);
        timed.setAnswer("b");
        closeBid();
    }

    private void onChoiceE(TimedBid timed, int slot, View v) {
        // Each choice slot answers its own number, from "1" to "4", for example slot 3 answers
        // "3".
        if (System.currentTimeMillis() < smallClickBlockUntil) {
            return;
        }
        timed.setAnswerSent(true);
        timed.setEnabled(true);
        timed.setAnswer(String.valueOf(slot));
        closeBid();
    }

    public void bindStandardOffer(SpecialOrder offer) {
        // Positive and negative buttons are shown in row four, and the choice rows are hidden.
        binding.textOne.setText(offer.getTitle(activity));
        binding.rowFour.setVisibility(View.VISIBLE);
        binding.bodyLayout.setVisibility(View.VISIBLE);
        binding.rowTwo.setVisibility(View.GONE);
        binding.rowThree.setVisibility(View.GONE);
        binding.positiveButton.setOnClickListener((v) -> onAcceptA(offer, v));
        binding.negativeButton.setOnClickListener((v) -> onRejectA(offer, v));
        ServiceConfig cfg = GlobalState.getServiceConfig();
        // The award text appears only when the service config has the award card enabled. An empty
        // stored cheer uses INVISIBLE, so the row keeps its space but shows nothing.
        if (cfg == null || !cfg.getAwardCard().equals(ServiceConfig.FunctionState.FUNCTION_ENABLED)) {
            binding.textThree.setVisibility(View.GONE);
        } else {
            String cheer = PrefsHelper.readString(activity, PrefsHelper.dphVarsPrefs, "awardCheer", "");
            int vis = cheer.length() == 0 ? View.INVISIBLE : View.VISIBLE;
            binding.textThree.setVisibility(vis);
            binding.textThree.setText(cheer);
        }
        binding.textFour.setVisibility(View.GONE);
    }

    public void bindUpgradeRequired(BidTask chain) {
        // Both buttons answer "d" with reread false; the positive button only relabels itself as
        // an upgrade prompt.
        binding.textOne.setText(chain.getDescription(activity));
        binding.rowFour.setVisibility(View.VISIBLE);
        binding.bodyLayout.setVisibility(View.VISIBLE);
        binding.rowTwo.setVisibility(View.GONE);
        binding.rowThree.setVisibility(View.GONE);
        binding.positiveButton.setIcon(null);
        binding.positiveButton.setBackgroundTintList(ColorStateList.valueOf(ResourceUtils.getColor(activity, R.color.upgrade_button_bg)));
        binding.positiveButton.setText("請升級方\n案才能接");
        binding.positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F);
        binding.positiveButton.setMaxLines(2);
        binding.positiveButton.setOnClickListener((v) -> onAcceptC(chain, v));
        binding.negativeButton.setOnClickListener((v) -> onDeclineC(chain, v));
        binding.textThree.setVisibility(View.GONE);
        binding.textFour.setVisibility(View.GONE);
    }

    private void bindPlainBid(BidTask plain) {
        // Both answer buttons are hidden, so only the title tap, the countdown or an outside event
        // can answer, unless bindEntryExtras later reveals them for a timed bid.
        binding.textOne.setText(plain.getDescription(activity));
        binding.rowFour.setVisibility(View.VISIBLE);
        binding.bodyLayout.setVisibility(View.VISIBLE);
        binding.rowTwo.setVisibility(View.GONE);
        binding.rowThree.setVisibility(View.GONE);
        binding.positiveButton.setVisibility(View.INVISIBLE);
        binding.negativeButton.setVisibility(View.INVISIBLE);
        binding.textFour.setVisibility(View.VISIBLE);
        binding.textFour.setText(GlobalState.lastCommand);
        binding.textThree.setVisibility(View.GONE);
    }

    private void onAcceptLong(View v) {
        // Accept for the layout revealed by bindExtraButtons; answers "1" on the bid.
        if (System.currentTimeMillis() < smallClickBlockUntil) {
            return;
        }
        bid.setAnswer("1");
        bid.setAnswerSent(true);
        closeBid();
    }

    private void onSkipE(TimedBid timed, View v) {
        // Skip answers "b" under the long window.
        if (System.currentTimeMillis() < bigClickBlockUntil) {
            return;
        }
        timed.setAnswer("b");
        timed.setAnswerSent(true);
        closeBid();
    }

    private void bindExtraButtons(TimedBid timed) {
        // Makes visible the two buttons that bindPlainBid hid and wires them to accept and skip.
        if (binding == null) {
            return;
        }
        binding.textOne.setText(timed.getTitle(activity));
        binding.positiveButton.setOnClickListener(this::onAcceptLong);
        binding.negativeButton.setOnClickListener((v) -> onSkipE(timed, v));
        binding.positiveButton.setVisibility(View.VISIBLE);
        binding.negativeButton.setVisibility(View.VISIBLE);
    }

    private void bindEntry(TimedBid timed) {
        // A route failure can arrive after the view is destroyed; the bid is then closed instead
        // of bound.
        if (binding == null) {
            closeBid();
            return;
        }
        binding.textOne.setText(timed.getTitle(activity));
        binding.rowFour.setVisibility(View.GONE);
        binding.bodyLayout.setVisibility(View.VISIBLE);
        binding.rowTwo.setVisibility(View.VISIBLE);
        binding.rowThree.setVisibility(View.VISIBLE);
        // The entry layout hides the countdown number in textFive and shows four choice slots plus
        // the extra button.
        binding.textFive.setVisibility(View.GONE);
        binding.textFour.setVisibility(View.VISIBLE);
        binding.textFour.setText(GlobalState.lastCommand);
        binding.textThree.setVisibility(View.GONE);
        bindChoiceButton(1, timed.getLabel1(), timed, binding.itemOne);
        bindChoiceButton(2, timed.getLabel2(), timed, binding.itemTwo);
        bindChoiceButton(3, timed.getLabel3(), timed, binding.itemThree);
        bindChoiceButton(4, timed.getLabel4(), timed, binding.itemFour);
        binding.extraButton.setOnClickListener((v) -> onFlowE(timed, v));
    }

    private void bindEntryExtras() {
        // Extras apply only to a timed bid in simple-bid mode with a live view.
        if (bid instanceof TimedBid && GlobalState.isSimpleBidMode() && binding != null) {
            bindExtraButtons((TimedBid) bid);
        }
    }

    private void bindChoiceButton(int slot, String text, TimedBid timed, ItemTwoLabelBinding itemBinding) {
        // An empty label leaves the slot INVISIBLE; it keeps its place in the grid and does not
        // receive clicks.
        itemBinding.contentLayout.setVisibility(!text.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        itemBinding.contentLayout.setBackgroundResource(R.drawable.answer_bg_long_0);
        itemBinding.titleView.setText(text);
        itemBinding.titleView.setGravity(Gravity.CENTER);
        itemBinding.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        itemBinding.subtitleView.setVisibility(View.GONE);
        itemBinding.contentLayout.setOnClickListener((v) -> onChoiceE(timed, slot, v));
    }

    private void bindBidWhenReady() {
        if (map != null) {
            updateMap();
            // Clearing every callback on mainHandler also drops the pending two-second
            // showStandardOffer and any queued poll. The one-second retry in showBidWhenReady also
            // uses mainHandler.
            mainHandler.removeCallbacksAndMessages(null);
        } else {
            // Map not ready yet; poll until it is.
            mainHandler.postDelayed(() -> bindBidWhenReady(), 200L);
        }
    }

    /**
     * Decline and accept in the upgrade layout give the same "d" answer; they differ only in which
     * click window guards them.
     */
    private void onDeclineC(BidTask chain, View v) {
        if (System.currentTimeMillis() < bigClickBlockUntil) {
            return;
        }
        chain.setAnswer("d");
        chain.setAnswerSent(true);
        chain.setReread(false);
        closeBid();
    }

    private void onAcceptC(BidTask chain, View v) {
        if (System.currentTimeMillis() < smallClickBlockUntil) {
            return;
        }
        chain.setAnswer("d");
        chain.setAnswerSent(true);
        chain.setReread(false);
        closeBid();
    }

    private void sendStat(String code) {
        // The bid's note is used as the sound name.
        if (taskManager == null) {
            return;
        }
        // Speaker mode 1 plays the sound once and then reads the description aloud. Otherwise the
        // sound repeats pollInterval times.
        if (GlobalState.pendingOrderCount == 1) {
            taskManager.playSound(code, 1);
            SpeechHelper.speak(activity, bid.getDescription(activity).toString());
        } else {
            taskManager.playSound(code, GlobalState.pollInterval);
        }
    }

    private void closeBid() {
        // The full path runs only for an unfinished bid. It reports the answer unless it is "END",
        // warns on a timeout, refreshes a visible bid list, beeps, saves the bid into the
        // arguments, stops speech and goes back.
        if (bid != null && !bid.isFinished()) {
            if (activity != null && bid != null) {
                if (!bid.getAnswer().equals("END")) {
                    BookingMessages.sendLdphFromTask(taskManager, bid);
                }
                // "0" is the answer the countdown sets when it expires, so this warning is for
                // unanswered bids other than bar 1 and 2.
                if (bid.getAnswer().equals("0") && (bid.getBar() != 1 && bid.getBar() != 2)) {
                    taskManager.showWarningMessage("逾時未答。首頁設2公里自動派，好單不漏接。打Ｘ，不擋後單。");
                }
            }
            if (!GlobalState.listManager.getCurrentListType().equals(ListType.LIST_NONE)) {
                EventMessage flush = CommandFactory.buildGetListBidEvent(false, false);
                EventBus.getDefault().post(flush);
            }
            if (taskManager != null) {
                taskManager.playSound("beep_5_20", 1);
            }
            Bundle bundle = getArguments();
            if (bundle != null) {
                bundle.putSerializable("data", bid);
            }
            SpeechHelper.stopSpeaking();
            if (activity != null) {
                activity.goBack();
            }
        } else {
            // With no bid or a finished one, the fragment pops only when it is on top of the
            // stack, so another screen is not closed by mistake.
            try {
                if (getActivity() != null) {
                    List<Fragment> frags = getActivity().getSupportFragmentManager().getFragments();
                    Fragment top = frags.get(frags.size() - 1);
                    if (top == this) {
                        activity.goBack();
                    }
                    Log.d("Fragment_Stack", "CUR: DLDF_POP   Fragment_Stack: " + frags.size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendBidScreenEvent() {
        // Sent once after the first layout; if the route has not arrived yet, distance and
        // duration are reported as -1.
        try {
            JSONObject data = new JSONObject();
            data.put("cmd", "bid_scr");
            data.put("state", "pop_up");
            data.put("wid", bid.getWid());
            if (bid.getBidInfo() == null) {
                data.put("app_distance", -1);
                data.put("app_duration", -1);
            } else {
                data.put("app_distance", bid.getBidInfo().getDistance());
                data.put("app_duration", bid.getBidInfo().getDuration());
            }
            data.put("type", bid.getType());
            taskManager.sendUpJson("dph", "ggs", false, data.toString());
        } catch (JSONException e) {
            Logger2.log("buildBidScrException");
            Logger2.logException(e);
        }
    }

    private void startCountdown() {
        tickHandler = new android.os.Handler(Looper.getMainLooper());
        // Uses the same deadline as onResume. A deadline already passed gives a non-positive
        // length, and CountDownTimer then finishes at once.
        long endTime = bid.getStartedAt() + bid.getType() * 1000L;
        long delta = endTime - System.currentTimeMillis();
        this.countdownTimer = new CountDownTimer(delta, 200) {
            @Override
            public void onTick(long remaining) {
                // Seconds come from the wall clock and are truncated; for example, 4,800 ms
                // remaining shows 4.
                int sec = (int) ((endTime - System.currentTimeMillis()) / 1000L);
                tickHandler.post(() -> showRemaining(sec));
            }
            @Override
            public void onFinish() {
                // Expiry answers "0" and closes, which triggers the timeout warning in closeBid.
                bid.setAnswer("0");
                bid.setAnswerSent(true);
                closeBid();
            }
            private void showRemaining(int sec) {
                if (binding != null) {
                    binding.textFive.setText(String.valueOf(sec));
                    binding.captionText.setText(String.valueOf(sec));
                }
            }
        };
        this.countdownTimer.start();
    }
}
