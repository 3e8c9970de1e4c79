/*
 * Handles a bid request pushed for one order. processBid first acknowledges it with an
 * "A"-prefixed command, then replies at once and stops when duty status, dispatch mode or order
 * stage rule bidding out. Orders with bar level 1–3 report "d" and then get an upgrade prompt, a
 * five-second upgrade countdown or a contract message, unless a straight-line distance check drops
 * them first. Other orders get a route query whose callback auto-accepts, rejects as too far, or
 * stores the order in pendingJson, starts a countdown keyed by work id and hands the payload to
 * the manager. When that countdown finishes, an event is posted and a reread report is sent.
 */
package app.bid;

import app.state.BookingMessages;
import app.state.GlobalState;
import app.net2.DateFormats;
import app.net2.GeoDistance;
import app.net2.JsonMessages;
import app.net2.PrefsHelper;
import app.net2.RideRules;
import app.res.DistanceSettingsFragment;
import app.support.ActivityLifecycleTracker;

import android.os.CountDownTimer;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import route.OsmRouteTask;
import route.RouteInfo;
import route.RouteTask;

import app.task.BaseTask;

import org.greenrobot.eventbus.EventBus;

import app.event.EventMessage;

/*
 * BidRequestTask 負責處理伺服器下發的搶單需求。
 * 此類別會：
 * 1. 依司機狀態決定是否直接回報或略過搶單。
 * 2. 以倒數計時暫存搶單資料。
 * 3. 查詢路徑取得距離與時間，過濾超距案件。
 * 4. 視需求發送升級方案或提示訊息。
 */
public class BidRequestTask extends BaseTask {
    private String msg;          // 搶單主文案
    private String secondaryMsg; // to_msg，輸出為 msg2
    private String tipMsg;       // tip_str 提醒字串
    private String mdtMsg;       // mdt_msg，輸出為 notifyMsg
    private String workId;       // 工單編號，用於倒數計時與回報

    private int countdown;                       // 接單倒數秒數
    private int threshold1;                      // key1 值
    private int threshold2;                      // key2 值
    private int threshold3;                      // key3 值
    private int threshold4;                      // key4 值
    private String key1Text;                     // key1_txt 文字
    private String key2Text;                     // key2_txt 文字
    private String key3Text;                     // key3_txt 文字
    private String key4Text;                     // key4_txt 文字
    private double latitude;                     // 訂單位置緯度 (gpsy)
    private double longitude;                    // 訂單位置經度 (gpsx)
        private String shortName;    // short 標記；空字串時才可能自動接單
    /**
     * Raw server "jam" value, default 1.0; it is only read through the clamps in getJamFactor and
     * getMinJamFactor, which need readFields to have set it first, since a null Double would fail
     * on unboxing.
     */
    private Double jamFactor;
    private int barLevel;        // bar 等級：1 需升級方案、2 升級倒數、3 合約過期不能接

    private String flag2; // dflag2 分類碼，用於判斷能否自動接單
    private int classNo;  // class_no，40 以上採郊區距離上限
    private String extData = ""; // 原始 ext_dat 字串
    private String halt = "3"; // halt 值

    /**
     * Last payload handed to the manager; it is replaced in the bar 2 branch, on route success and
     * on route failure.
     */
    private JSONObject pendingJson = new JSONObject();

    public BidRequestTask(DphTaskManager manager, JSONObject data) throws JSONException {
        super(manager, data);
    }

    /** The order's type: its answer is "A" + type; its popup, expiry key, route task and upgrade prompt carry it. */
    protected String bidType() {
        return "Bx2";
    }

    /**
     * Must run before any sendBid or startCountdown, because it is what sets workId from data.wid,
     * which every report and the timer key use.
     */
    private void sendUpdate() throws JSONException {
        // 更新 workId
        this.workId = this.params.getJSONObject("data").getString("wid");

        JSONObject response = new JSONObject();
        response.put("cmd", "A" + bidType());
        response.put("wid", this.workId);
        response.put("ts", DateFormats.formatCompactNow());
        // "1" is sent when the app is in the background, "0" when it is in the foreground.
        response.put("bk", ActivityLifecycleTracker.isInForeground() ? "0" : "1");
        response.put("st", GlobalState.dutyStatus);
        response.put("mt", GlobalState.orderStage);
        manager.sendUpJson("dph", "ggs", false, response.toString());
    }

    /**
     * Checks run in order and the first match wins: a negative duty status replies "i" in both of
     * its branches, a positive dispatch mode replies "x", and an idle order stage replies "-6". A
     * true result makes processBid return before any order field is read.
     */
    private boolean shouldSkip() {
        // 依目前狀態直接回報，不進行搶單
        if (GlobalState.dutyStatus < 0
                && GlobalState.isDutyBlocked()) {
            sendBid("i", 0, 0);
            return true;
        } else if (GlobalState.dutyStatus < 0) {
            sendBid("i", 0, 0);
            return true;
        } else if (GlobalState.dispatchMode > 0) {
            sendBid("x", 0, 0);
            return true;
        } else if (GlobalState.isOrderStageIdle()) {
            sendBid("-6", 0, 0);
            return true;
        }
        return false;
    }

    /**
     * 回報搶單結果。
     *
     * @param bid      回報代碼。
     * @param distance app 計算的距離，單位為公尺。
     * @param duration app 計算的預計時間。
     */
    private void sendBid(String bid, int distance, int duration) {
        // "meter" is "1" only while the order stage is idle. Callers pass 0 or -1 for distance and
        // duration when no route is known. A JSONException is only printed, so a partly filled
        // object is still sent.
        JSONObject json = new JSONObject();
        try {
            json.put("mid", GlobalState.driverMid);
            json.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
            json.put("wid", this.workId);
            json.put("key_mins", "-1");
            json.put("bid", bid);
            json.put("app_distance", distance);
            json.put("app_duration", duration);
            json.put("gpsy", GlobalState.getCurrentLatitude());
            json.put("gpsx", GlobalState.getCurrentLongitude());
            json.put("ext_dat", parseExtData());
            json.put("mvpn", GlobalState.driverMvpn);
            json.put("carno", GlobalState.carNo);
            json.put("pin12", GlobalState.nickname);
            json.put("carid", GlobalState.carId);
            json.put("autobid", "1");
            json.put("reread", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BookingMessages.sendLdphAt(this.manager, json);
    }

    /**
     * Differs from sendBid only in its fixed bid "q_3", its distance and duration of -1 and its
     * reread flag "1"; it is called only from the countdown's onFinish.
     */
    private void sendRereadBid() {
        // 倒數結束後重新回報
        JSONObject json = new JSONObject();
        try {
            json.put("mid", GlobalState.driverMid);
            json.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
            json.put("wid", this.workId);
            json.put("key_mins", "-1");
            json.put("bid", "q_3");
            json.put("app_distance", -1);
            json.put("app_duration", -1);
            json.put("gpsy", GlobalState.getCurrentLatitude());
            json.put("gpsx", GlobalState.getCurrentLongitude());
            json.put("ext_dat", parseExtData());
            json.put("mvpn", GlobalState.driverMvpn);
            json.put("carno", GlobalState.carNo);
            json.put("pin12", GlobalState.nickname);
            json.put("carid", GlobalState.carId);
            json.put("autobid", "1");
            json.put("reread", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BookingMessages.sendLdphAt(this.manager, json);
    }

    private void sendPayload(JSONObject json) {
        this.manager.processTask(json);
    }

    /**
     * The tick interval equals the total time and onTick does nothing, so only onFinish matters.
     * For example, a countdown of 15 gives a 15000 ms timer. The timer is stored in the manager
     * under workId before it starts, so cancelTimer(workId) elsewhere can stop it before the
     * reread report is sent.
     */
    private void startCountdown(final String workId, int second) {
        this.manager.putTimer(workId,
                new CountDownTimer(second * 1000L, second * 1000L) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        EventBus.getDefault().post(
                                new EventMessage(
                                        JsonMessages.buildTypedCommand("PP", "7", bidType())));
                        sendRereadBid();
                    }
                });

        this.manager.getTimer(workId).start();
    }

    /**
     * Builds the popup payload from the fields that readFields set, so it must run after
     * readFields. Any exception is printed and the partly built object is still returned.
     */
    private JSONObject buildBidJson() {
        JSONObject json = new JSONObject();
        try {
            long current = System.currentTimeMillis() / 1000L;
            json.put("countdown", countdown);
            // Expiry is in epoch seconds: at 1,000,000 s with countdown 15 it is 1,000,015. The
            // bar 2 branch sets countdown to 5 before building, so its expiry is now + 5.
            json.put("expiration_time", current + countdown);

            json.put("msg", msg);
            json.put("notifyMsg", mdtMsg);
            json.put("tipMsg", tipMsg);
            json.put("msg2", secondaryMsg);

            json.put("key1", threshold1);
            json.put("key2", threshold2);
            json.put("key3", threshold3);
            json.put("key4", threshold4);
            json.put("key1Text", key1Text);
            json.put("key2Text", key2Text);
            json.put("key3Text", key3Text);
            json.put("key4Text", key4Text);

            json.put("gpsx", longitude);
            json.put("gpsy", latitude);

            json.put("type", bidType());
            json.put("workid", workId);

            json.put("ext_data", extData);
            json.put("halt", halt);

            json.put("json", this.json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The result comes back asynchronously through the callback. Coordinates are passed as
     * strings. Only an OsmRouteTask also gets the work id and bid type.
     */
    private void queryRoute(AsyncTaskCallback callback) {
        // 以目前位置為起點，訂單位置為終點
        double currentLat = GlobalState.getCurrentLatitude();
        double currentLng = GlobalState.getCurrentLongitude();
        RouteTask task = RouteTask.create(
                manager.getApplicationContext(), callback);
        if (task instanceof OsmRouteTask) {
            OsmRouteTask osmTask = (OsmRouteTask) task;
            osmTask.setWorkId(workId);
            osmTask.setBidType(bidType());
        }
        task.setOriginCoords(String.valueOf(currentLat), String.valueOf(currentLng));
        task.setDestinationCoords(String.valueOf(latitude), String.valueOf(longitude));
        task.executeInBackground();
    }

    /**
     * extData is parsed again on every call. Text that is not valid JSON falls back to an empty
     * object, so each report always carries an object under ext_dat.
     */
    private JSONObject parseExtData() {
        try {
            return new JSONObject(extData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * key1–key4 default to 3, 6, 9 and 15, countdown to 15, jam to 1.0 and class_no to 30, so a
     * missing class uses the city limit. getString and getDouble throw JSONException for a missing
     * key text, msg, gpsy or gpsx. That exception leaves processBid after the acknowledgement has
     * already been sent.
     */
    private void readFields(JSONObject dataObj) throws JSONException {
        threshold1 = dataObj.optInt("key1", 3);
        threshold2 = dataObj.optInt("key2", 6);
        threshold3 = dataObj.optInt("key3", 9);
        threshold4 = dataObj.optInt("key4", 15);
        key1Text = dataObj.getString("key1_txt");
        key2Text = dataObj.getString("key2_txt");
        key3Text = dataObj.getString("key3_txt");
        key4Text = dataObj.getString("key4_txt");
        msg = dataObj.getString("msg");
        secondaryMsg = dataObj.optString("to_msg");
        latitude = dataObj.getDouble("gpsy");
        longitude = dataObj.getDouble("gpsx");
        tipMsg = dataObj.optString("tip_str");
        countdown = dataObj.optInt("countdown", 15);
        mdtMsg = dataObj.optString("mdt_msg");
        shortName = dataObj.optString("short", "");
        flag2 = dataObj.optString("dflag2", "");
        jamFactor = dataObj.optDouble("jam", 1.0);
        barLevel = dataObj.optInt("bar", 0);

        // ext_dat is read from the outer params, not from the data object, and defaults to "{}".
        extData = this.params.optString("ext_dat", "{}");

        classNo = dataObj.optInt("class_no", 30);
        halt = dataObj.optString("halt", "3");
    }

    /**
     * Same content as buildBidJson, but "type" is overwritten with "BxUpgrade" and the real order
     * type moves to "bidType".
     */
    public JSONObject buildUpgradeJson() {
        JSONObject json = new JSONObject();

        try {
            json = buildBidJson();
            json.put("bidType", bidType());
            json.put("type", "BxUpgrade");
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * The order of steps matters: sendUpdate sets workId, shouldSkip may end the task, readFields
     * fills the fields that every later step reads, and only then is an outcome chosen.
     */
    public void processBid() throws JSONException {
        JSONObject dataObj = this.params.getJSONObject("data");

        sendUpdate();

        if (shouldSkip()) {
            return;
        }

        readFields(dataObj);

        // The "d" report goes out before the distance filter, so bar 1–3 orders that are later
        // dropped for distance have still been answered.
        if (barLevel == 1 || barLevel == 2 || barLevel == 3) {
            // bar 為 1~3 時先回報 d，距離與時間設為 -1
            sendBid("d", -1, -1);
        }

        // Straight-line distance in metres, truncated to int. It only filters bar 1–3 orders; all
        // other orders are filtered later by route distance.
        int distance = (int) GeoDistance.distanceMeters(GlobalState.getCurrentLatitude(),
                GlobalState.getCurrentLongitude(), latitude, longitude);

        float cityMaxDistance = PrefsHelper.readFloat(this.manager,
                PrefsHelper.dphVarsPrefs,
                "cityMaxDistance", DistanceSettingsFragment.cityDistanceDefault);
        float suburbMaxDistance = PrefsHelper.readFloat(this.manager,
                PrefsHelper.dphVarsPrefs,
                "suburbMaxDistance", DistanceSettingsFragment.suburbDistanceDefault);

        // class_no below 40 uses the city limit and 40 or above uses the suburb limit, each scaled
        // by getJamFactor. The empty branches drop the order with no reply beyond the earlier "d".
        if ((barLevel == 1 || barLevel == 2 || barLevel == 3)
                && classNo < 40 && !RideRules.isWithinRange(distance, cityMaxDistance, getJamFactor())) {
            // 市區單超過距離上限，不再處理
        } else if ((barLevel == 1 || barLevel == 2 || barLevel == 3)
                && classNo >= 40 && !RideRules.isWithinRange(distance, suburbMaxDistance, getJamFactor())) {
            // 郊區單超過距離上限，不再處理
        } else if (barLevel == 1) {
            try {
                manager.playSound("beep_5_20", 1);
                String notifyMsg = DateFormats.formatTimeNow() + " "
                        + mdtMsg + "，請升級方案才能接";
                EventBus.getDefault().post(ShowMessageCommand.factory.create(
                        notifyMsg, 1, "ref_upgradepkg", new JSONObject(),
                        "classy", "查看詳情"));
            } catch (JSONException e) {
            }

            // The system upgrade notification is added only when the app is in the background and
            // the active timeout holds.
            if (!ActivityLifecycleTracker.isInForeground()
                    && GlobalState.isActiveTimeout()) {
                manager.showUpgradeNotification();
            }
        } else if (barLevel == 2) {
            // Overriding countdown here makes both the timer and the payload expiry five seconds
            // long.
            countdown = 5;
            pendingJson = buildUpgradeJson();
            startCountdown(workId, countdown);
            // The timer is registered before the payload is handed on, so it already exists under
            // workId while the payload is processed.
            sendPayload(pendingJson);
        } else if (barLevel == 3) {
            manager.playSound("beep_5_20", 1);
            String showMsg = PrefsHelper.readString(manager,
                    PrefsHelper.dphVarsPrefs,
                    "bidBar3Msg", "合約過期不能接");
            String text = mdtMsg + "\n" + showMsg;
            manager.showMessage(text, 1);
        } else {
            // The limits are read again inside the callback, so changes made while the route query
            // runs still take effect.
            BidRequestTask self = this;
            queryRoute(new AsyncTaskCallback() {
                public void onSuccess(RouteInfo route) {
                    float cityMaxDistance = PrefsHelper.readFloat(self.manager,
                            PrefsHelper.dphVarsPrefs,
                            "cityMaxDistance",
                            DistanceSettingsFragment.cityDistanceDefault);
                    float suburbMaxDistance = PrefsHelper.readFloat(self.manager,
                            PrefsHelper.dphVarsPrefs,
                            "suburbMaxDistance",
                            DistanceSettingsFragment.suburbDistanceDefault);
                    float autoMaxDistance = PrefsHelper.readFloat(self.manager,
                            PrefsHelper.dphVarsPrefs,
                            "autoMaxDistance",
                            DistanceSettingsFragment.warningDistanceDefault);
                    // Auto-accept needs every condition at once. Its limit uses getMinJamFactor,
                    // which is capped at 1.0, so jam can only shrink autoMaxDistance. An accept
                    // sends "1" with the route figures and starts no countdown or popup.
                    if (GlobalState.getLastStatus() == 1
                            && GlobalState.isDutyReady()
                            && GlobalState.isOrderStageBusy()
                            && shortName.isEmpty()
                            && RideRules.isDiscountAllowed(self.manager, flag2)
                            && RideRules.isWithinRange(route.getDistance(), autoMaxDistance, getMinJamFactor())) {
                        // 符合條件時自動接單
                        sendBid("1", route.getDistance(), route.getDuration());
                    } else if (classNo < 40 && !RideRules.isWithinRange(
                            route.getDistance(), cityMaxDistance, getJamFactor())) {
                        // 市區單超過距離上限，回報不接
                        sendBid("e", route.getDistance(), route.getDuration());
                        if (ActivityLifecycleTracker.isInForeground()) {
                            // The check uses the unscaled limit: with cityMaxDistance 5 it only
                            // passes when the route is shorter than 7000 m. The message, however,
                            // shows the limit multiplied by the jam factor.
                            if (route.getDistance() < (2.0 + cityMaxDistance) * 1000.0
                                    && RideRules.isCacheExpired()) {
                                // 距離在上限 + 2 公里內且提示間隔已到才顯示
                                String msg = String.format(
                                        Locale.TRADITIONAL_CHINESE,
                                        "▼%s 單%.1f公里超過市區%.1f距離上限調高距離可看",
                                        DateFormats.formatTimeNow(),
                                        route.getDistance() / 1000f,
                                        cityMaxDistance * getJamFactor());
                                self.manager.notifyUser(msg);
                                // Recording the time here restarts the interval that
                                // isCacheExpired checks, which spaces out later distance hints.
                                RideRules.setLastUpdate(System.currentTimeMillis());
                            }
                        }
                    } else if (classNo >= 40 && !RideRules.isWithinRange(
                            route.getDistance(), suburbMaxDistance, getJamFactor())) {
                        // 郊區單超過距離上限，回報不接
                        sendBid("e", route.getDistance(), route.getDuration());
                        if (ActivityLifecycleTracker.isInForeground()) {
                            // Uses the same rule as the city hint, with the suburb limit: with
                            // suburbMaxDistance 10 it only passes when the route is shorter than
                            // 12000 m.
                            if (route.getDistance() < (2.0 + suburbMaxDistance) * 1000.0
                                    && RideRules.isCacheExpired()) {
                                // 距離在上限 + 2 公里內且提示間隔已到才顯示
                                String msg = String.format(
                                        Locale.TRADITIONAL_CHINESE,
                                        "▼%s 單%.1f公里超過郊外%.1f距離上限調高距離可看",
                                        DateFormats.formatTimeNow(),
                                        route.getDistance() / 1000f,
                                        suburbMaxDistance * getJamFactor());
                                self.manager.notifyUser(msg);
                                RideRules.setLastUpdate(System.currentTimeMillis());
                            }
                        }
                    } else {
                        try {
                            // Adds the route bounds, summary, distance, duration and way name to
                            // the popup payload, then starts the countdown and hands the payload
                            // on. Any exception is swallowed, so a failure here leaves the order
                            // with no timer and no payload.
                            pendingJson = buildBidJson();
                            pendingJson.put("hasDirectionApi", true);
                            pendingJson.put("boundNELat", route.getNorthEast().latitude);
                            pendingJson.put("boundNELng", route.getNorthEast().longitude);
                            pendingJson.put("boundSWLat", route.getSouthWest().latitude);
                            pendingJson.put("boundSWLng", route.getSouthWest().longitude);
                            pendingJson.put("tripInfo", route.getSummary());
                            pendingJson.put("distance", route.getDistance());
                            pendingJson.put("duration", route.getDuration());
                            pendingJson.put("directionWay", route.getWayName());
                            startCountdown(workId, countdown);
                            sendPayload(pendingJson);
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    // The generic callback casts the result to RouteInfo and delegates; any other
                    // result type throws ClassCastException.
                    onSuccess((RouteInfo) result);
                }

                @Override
                public void onFail(String msg) {
                    // Without a route, the order is still shown without route data, but only when
                    // duty is ready and the order stage is busy; otherwise nothing further is sent
                    // for it.
                    if (GlobalState.isDutyReady()
                            && GlobalState.isOrderStageBusy()) {
                        pendingJson = buildBidJson();
                        startCountdown(workId, countdown);
                        sendPayload(pendingJson);
                    }
                }
            });
        }
    }

    /**
     * Clamps jam to the range 0.6–1.0 for the auto-accept limit: 1.4 gives 1.0, 0.5 gives 0.6 and
     * 0.8 stays 0.8.
     */
    public double getMinJamFactor() {
        if (jamFactor > 1.0) {
            return 1.0;
        } else if (jamFactor < 0.6) {
            return 0.6;
        } else {
            return jamFactor;
        }
    }

    /**
     * Clamps jam to the range 0.6–2.0 for the city and suburb limits and for the limit shown in
     * hints: 2.5 gives 2.0, 1.4 stays 1.4 and 0.3 gives 0.6.
     */
    public double getJamFactor() {
        if (jamFactor > 2.0) {
            return 2.0;
        } else if (jamFactor < 0.6) {
            return 0.6;
        } else {
            return jamFactor;
        }
    }
}
