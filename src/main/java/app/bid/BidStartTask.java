/*
 * Starts a manual bid from params. startBid refuses when a dispatch mode is set or the order stage
 * is idle; otherwise it cancels pending tasks, makes the new work id active and decodes the pickup
 * and options. A timeout of 0 accepts the work at once with no dialog; any other timeout builds a
 * payload for the bid dialog. When routeCheckMode is 1 the dialog is shown from bidListener after
 * a route is computed, and the listener may also press a key automatically; otherwise it is shown
 * at once. In both cases a timer keyed by work id posts a "PP" "7" command when the timeout
 * elapses, and the payload field is shared between startBid and bidListener.
 */
package app.bid;

import org.greenrobot.eventbus.EventBus;

import app.state.GlobalState;
import app.net2.DateFormats;
import app.net2.JsonMessages;
import app.net2.PrefsHelper;
import logging.Logger2;
import route.OsmRouteTask;
import route.RouteInfo;
import route.RouteTask;
import app.task.BaseTask;
import app.event.EventMessage;

import android.os.CountDownTimer;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BidStartTask extends BaseTask {

    RouteTask routeTask;
    /**
     * playSuccessBeep gets true when either of these is 0.
     */
    int buzParam;
    int buzParam2;
    JSONObject payload = new JSONObject();
    /**
     * Compared with the route duration; the default 9 * 60 is 540, in the same units as
     * parseMinutes, which multiplies minutes by 60.
     */
    int maxMinutes = 0;
    /**
     * The value "zonecase" skips the no-route and too-long branches in bidListener and always goes
     * to key selection.
     */
    String zoneCase = "";
    double osmAddPercent = 0.0;

    public BidStartTask(DphTaskManager service, JSONObject object) throws JSONException {
        super(service, object);

    }

    public void startBid() {
        try {
            // Runs before activeWorkId is replaced, so the preference keeps the previously active
            // id.
            PrefsHelper.writeString(manager, PrefsHelper.dphVarsPrefs,  "bid_workid", GlobalState.activeWorkId);

            String workid = params.getString("bid_workid");
            manager.logDebug(workid + "/" + DateFormats.formatCompactNow());
            // With a dispatch mode set, the bid is refused with a warning that a confirmed order
            // already exists.
            if(GlobalState.dispatchMode > 0) {
                manager.logDebug(workid + "" + DateFormats.formatCompactNow());
                manager.showWarningMessage("已有確認單，不搶答");
                return;
            }
            if(GlobalState.isOrderStageIdle()) {
                manager.logDebug(workid + "/-6/" + DateFormats.formatCompactNow());
                manager.showWarningMessage("載客不接受派車");
                // The idle-stage refusal also sends an "STS" status command.
                manager.sendStatusCmd("STS", "");
                return;
            }

            // Reached only after both refusals are ruled out.
            manager.cancelPendingTasks();
            GlobalState.activeWorkId = workid;
            GlobalState.dispatchMode = 0;

            GlobalState.lastPayload = params.getString("");

            // Coordinates arrive as integers in millionths of a degree: 25033000 becomes 25.033.
            double f_lat = params.getLong("") / 1000000.0;
            double f_lng = params.getLong("") / 1000000.0;
            GlobalState.latitudeText = String.valueOf(f_lat);
            GlobalState.longitudeText = String.valueOf(f_lng);

            buzParam = params.optInt("buz_param", 0);
            buzParam2 = params.optInt("", 0);
            maxMinutes = params.optInt("auto_bid_max", 9 * 60);
            zoneCase = params.optString("zonecase", "distcase");
            osmAddPercent = params.optDouble("osm_add_percent", 0.0);

            int timeout = params.getInt("timeout");

            // A timeout of 0 skips the dialog and the timer, sets duty status 1 (posting it to the
            // live value too), clears dispatch mode and fare type, and fires work-ready.
            if (timeout == 0) {
                manager.logDebug(workid + "/1/" + DateFormats.formatCompactNow());
                manager.showStarMessage(GlobalState.lastPayload);
                manager.showWarningMessage("");
                GlobalState.dutyStatus=1;
                GlobalState.dutyStatusLive.postValue(1);

                GlobalState.dispatchMode = 0;
                GlobalState.fareType = 0;

                manager.fireWorkReady();
                manager.sendStatusCmd("", "");
                return;
            }

            // popupMode 1 shows the text through the logging variant, tagged with the work id.
            if(GlobalState.popupMode == 1)
                manager.showStarLogMessage(true, GlobalState.lastPayload, 1, 1,workid);
            else
                manager.showStarMessage(GlobalState.lastPayload);

            // Epoch seconds at which the dialog expires.
            payload.put("expiration_time", System.currentTimeMillis()/1000 + timeout);
            payload.put("msg", GlobalState.lastPayload);
            payload.put("msg2", params.optString("msg2"));
            payload.put("key1", params.getString("key1"));
            payload.put("key2", params.getString("key2"));
            payload.put("key3", params.getString("key3"));
            payload.put("key4", params.getString("key4"));
            payload.put("", f_lat);
            payload.put("", f_lng);
            payload.put("type", "");
            payload.put("workid", workid);
            payload.put("json", json);

            if(GlobalState.routeCheckMode == 1) {
                double start_lat, start_lng;
                // Chooses the filtered or raw position as the route origin.
                if(GlobalState.useFilteredLocation) {
                    start_lat = GlobalState.filteredLatitude;
                    start_lng = GlobalState.filteredLongitude;
                } else {
                    start_lat = GlobalState.rawLatitude;
                    start_lng = GlobalState.rawLongitude;
                }
                routeTask = RouteTask.create(manager.getApplicationContext(), bidListener);
                if (routeTask instanceof OsmRouteTask) {
                    ((OsmRouteTask) routeTask).setWorkId(workid);
                    ((OsmRouteTask) routeTask).setBidType("");
                }
                routeTask.setOriginCoords(String.valueOf(start_lat), String.valueOf(start_lng));
                routeTask.setDestinationCoords(String.valueOf(f_lng), String.valueOf(f_lat));
                routeTask.executeInBackground();
            } else {
                // Without route checking the beep and dialog follow at once, and no key is
                // pressed.
                manager.playSuccessBeep(buzParam == 0 || buzParam2 == 0);
                manager.showBidDialog(payload);
            }

            // Started whether or not a route is pending, so the countdown runs while the route is
            // computed.
            CountDownTimer cdt = new CountDownTimer(timeout * 1000L, timeout * 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    EventBus.getDefault().post(new EventMessage(JsonMessages.buildTypedCommand("PP", "7", "")));
                }
            };
            manager.putTimer(workid, cdt);
            manager.getTimer(workid).start();

        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    private final AsyncTaskCallback bidListener = new AsyncTaskCallback() {
        public void handleRoute(RouteInfo route) {
            // A route result is used only while this payload's work id is still the active one; if
            // a later bid has changed activeWorkId, nothing is shown. A payload without "workid"
            // is compared as "1".
            if(GlobalState.activeWorkId.equals(payload.optString("workid", "1"))) {
                String tripInfo = route.getSummary();
                int duration = route.getDuration();
                int distance = route.getDistance();
                ArrayList points = new ArrayList<>(route.getPoints());
                LatLng bound_ne = route.getNorthEast();
                LatLng bound_sw = route.getSouthWest();
                try {
                    String key1Str = params.getString("key1");
                    String key2Str = params.getString("key2");
                    String key3Str = params.getString("key3");
                    String key4Str = params.getString("key4");

                    int key1 = parseMinutes(key1Str);
                    int key2 = parseMinutes(key2Str);
                    int key3 = parseMinutes(key3Str);
                    int key4 = parseMinutes(key4Str);

                    // Thresholds between neighbouring keys are interpolated by currentSpeed: key1
                    // 180 and key2 360 at speed 0.5 give 180 + 90 = 270.
                    int key12 = interpolate(key1, key2, GlobalState.currentSpeed);
                    int key23 = interpolate(key2, key3, GlobalState.currentSpeed);
                    int key34 = interpolate(key3, key4, GlobalState.currentSpeed);

                    payload.put("duration", duration);
                    payload.put("distance", distance);
                    payload.put("pointList", route.getPointsAsJson());

                    // Press key 1-4 grows with the route duration; -1 means no automatic press.
                    int pressKey = -1;
                    // With no route duration, outside "zonecase", the dialog shows the route
                    // fields but no key is pressed.
                    if(duration == -1 && !zoneCase.equals("zonecase"))
                        ;
                    else if(duration > maxMinutes && !zoneCase.equals("zonecase")) {
                        payload.put("hasDirectionApi", true);
                        payload.put("boundNELat", bound_ne.latitude);
                        payload.put("boundNELng", bound_ne.longitude);
                        payload.put("boundSWLat", bound_sw.latitude);
                        payload.put("boundSWLng", bound_sw.longitude);
                        payload.put("tripInfo", tripInfo);
                    } else {
                        // Starting from key 2 with thresholds 180, 360, 540, 900 and speed 0.5
                        // (key12 270, key23 450, key34 720): duration 800 gives 4, 500 gives 3,
                        // and 200 stays 2 because key1 is 180.
                        pressKey = 2;
                        if(key34 != -1 && duration > key34)
                            pressKey = 4;
                        else if(key23 != -1 && duration > key23)
                            pressKey = 3;
                        else if(key12 != -1 && duration <= key12 && key1 != 180)
                            pressKey = 1;

                        payload.put("isPress", true);
                        payload.put("pressKey", pressKey);

                        // Only the press branch replaces the shared route shape points.
                        GlobalState.routeShapePoints.clear();
                        GlobalState.routeShapePoints.addAll(points);
                    }
                    manager.playSuccessBeep(buzParam == 0 || buzParam2 == 0);
                    manager.showBidDialog(payload);

                    // Posts a "PP" command whose argStr is the chosen key, carrying the distance
                    // and duration.
                    if(pressKey != -1) {
                        JSONObject dphData = new JSONObject();
                        dphData.put("cmd", "PP");
                        dphData.put("argStr", String.valueOf(pressKey));
                        dphData.put("type", "");
                        dphData.put("distance", distance);
                        dphData.put("duration", duration);
                        dphData.put("", 1);
                        EventBus.getDefault().post(new EventMessage(JsonMessages.wrapDphData(dphData)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // As when the route fails, the offer is still shown, with no key pressed.
                    manager.showBidDialog(payload);
                }
            }
        }

        @Override
        public void onSuccess(Object result) {
            handleRoute((RouteInfo) result);
        }

        @Override
        public void onFail(final String reason) {
            // After a failed route the dialog is shown with the base payload only: no duration,
            // distance or pressed key.
            manager.showBidDialog(payload);
        };
    };

    /**
     * A -1 on either side gives -1, which the key selection treats as no threshold; the cast
     * truncates the fraction.
     */
    private int interpolate(int start, int end, double ratio) {
        if (start == -1 || end == -1)
            return -1;
        int diff = end - start;
        int r = (int) (diff * ratio);
        return start + r;
    }

    /**
     * Empty text gives -1; otherwise the text before the separator is read as whole minutes and
     * multiplied by 60, so 3 gives 180. Text that is not a number throws, and the catch in
     * handleRoute turns that into a plain dialog.
     */
    private int parseMinutes(String s) {
        if (s.isEmpty())
            return -1;
        s = s.substring(0, s.indexOf(""));
        return Integer.valueOf(s) * 60;
    }

}
