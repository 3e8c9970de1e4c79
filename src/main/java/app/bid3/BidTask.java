/*
 * Holds one incoming dispatch bid parsed from a JSON message and decides which driver prompts to
 * show for it. The constructor copies top-level fields and fields from the nested "data" object,
 * and subclasses supply the location, address, id and request payload. Route details are either
 * bound directly through bindBidInfo or fetched by fetchBidInfo, which plans a route from the
 * current GPS position to getLatLng and binds the result before calling back. showOn and
 * showUpgradePrompt use the cached route when ready is set, otherwise they fetch it first, then
 * apply the bar 3 or bar 1 rules. showBidPrompt shows its message at most once per task.
 */
package app.bid3;

import app.bid.ShowMessageCommand;
import app.event.EventMessage;
import app.net2.PrefsHelper;
import app.net2.RideRules;
import route.OsmRouteTask;
import route.RouteInfo;
import route.RouteTask;
import app.state.GlobalState;

import org.greenrobot.eventbus.EventBus;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BidTask implements Serializable {
    protected boolean isAnswer;
    protected String answer;
    private boolean answerSent;

    private int classNo;
    private double jam = 1.0;
    protected double execSec;
    private String extDat;
    private boolean autobid;
    private String tipStr = "";
    private String halt = "3";
    protected String cmd;
    protected String shortText = "";
    protected String mdtMsg = "";
    protected boolean more;
    protected boolean ready = false;
    protected int appDistance = -1;
    protected int appDuration = -1;
    protected String way = "";
    protected RouteInfo bidInfo = null;

    protected boolean reread = false;
    private boolean finished = false;
    /** "d" for an order kept from the instant list, "q" once it is queued for showing. */
    private String listType = "";
    private boolean shown;
    private boolean queued;

    public boolean isFinished() {
        return finished;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isQueued() {
        return queued;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    protected void markFinished() {
        finished = true;
    }

    private long startedAt = 0;

    protected String dflag2;
    protected int bar;
    protected String note = "";
    protected long createdAt;

    /**
     * Missing top-level keys fall back to defaults: cmd "award", more false and execSec -1. If
     * "data" is absent or is not an object, getJSONObject throws and the empty catch leaves every
     * nested field at its initial value (classNo 0, jam 1.0, halt "3", bar 0, dflag2 null).
     */
    public BidTask(JSONObject data) {
        cmd = data.optString("cmd", "award");
        more = data.optBoolean("more", false);
        execSec = data.optDouble("exec_sec", -1);

        try {
            JSONObject dat = data.getJSONObject("data");
            mdtMsg = dat.optString("mdt_msg");
            // optString turns a JSON null into the text "null", so that case is mapped back to an
            // empty message.
            if (mdtMsg.equals("null")) mdtMsg = "";

            classNo = dat.optInt("class_no", 30);
            jam = dat.optDouble("jam", 1.0);
            shortText = dat.optString("short", "");
            tipStr = dat.optString("tip_str");
            dflag2 = dat.optString("dflag2");
            bar = dat.optInt("bar", 0);
            halt = dat.optString("halt", "3");
        } catch (Exception e) {

        }

        isAnswer = false;
        answer = "";
        // Kept as raw text and parsed again by getExtData on each call; an absent key gives "{}",
        // which parses to an empty object.
        extDat = data.optString("ext_dat", "{}");
        createdAt = System.currentTimeMillis();
    }

    public abstract String getWid();

    public String getAnswer() {
        return answer;
    }

    public abstract LatLng getLatLng();

    public boolean isReady() {
        return ready;
    }

    public boolean isAutobid() {
        return autobid;
    }

    public abstract String getAddr();

    public abstract String getAddrExtra();

    public boolean hasShortText() {
        return !shortText.isEmpty();
    }

    public boolean isBarThree() {
        return bar == 3;
    }

    public boolean isBarOne() {
        return bar == 1;
    }

    /**
     * Clamps jam into the range [0.6, 2]: 2.5 gives 2, 0.3 gives 0.6, and 1.4 stays 1.4.
     */
    public double getJamUpTo2() {
        if (jam > 2) return 2;
        if (jam < 0.6) return 0.6;
        return jam;
    }

    /**
     * Same clamp, but the upper bound is 1: 1.4 gives 1, 0.5 gives 0.6, and 0.8 stays 0.8.
     */
    public double getJamUpTo1() {
        if (jam > 1) return 1;
        if (jam < 0.6) return 0.6;
        return jam;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setAutobid(boolean autobid) {
        this.autobid = autobid;
    }

    /**
     * Sets isAnswer, the flag that toString reports; answerSent, which guards showBidPrompt, is
     * left as it is.
     */
    public void setAnswerSent(boolean value) {
        isAnswer = value;
    }

    public void setReread(boolean value) {
        reread = value;
    }


    /**
     * startedAt stays 0 until this is called, whereas the constructor sets createdAt.
     */
    public void recordStart() {
        startedAt = System.currentTimeMillis();
    }

    /**
     * Caches the route and copies its distance, duration and way name, which subclasses send in
     * their payloads. Setting ready makes later showOn and showUpgradePrompt calls skip the route
     * fetch. A null routeInfo throws a NullPointerException on the getDistance call.
     */
    public void bindBidInfo(RouteInfo routeInfo) {
        bidInfo = routeInfo;
        appDistance = bidInfo.getDistance();
        appDuration = bidInfo.getDuration();
        way = bidInfo.getWayName();
        ready = true;
    }

    /**
     * When no route is bound yet, the warning waits for a background route fetch; if that fetch
     * fails, onFail does nothing and no warning appears. fetched is this same task, so getBidInfo
     * returns the route that was just bound.
     */
    public void showOn(DphTaskManager manager) {
        if (ready) {
            showExpiredWarning(manager, bidInfo);
        } else {
            fetchBidInfo(manager, new AsyncTaskCallback<BidTask>() {
                @Override
                public void onSuccess(BidTask fetched) {
                    dispatchWarning(BidTask.this, manager, fetched.getBidInfo());
                }

                @Override
                public void onFail(String s) {
                }
            });
        }
    }

    /**
     * Acts only for bar 3. It stops silently when RideRules reports the route outside the city
     * limit or range for this class and jam. Otherwise, for an "award" bid under billing code
     * "outer" with a non-empty address, it shows the address above a message read from the
     * bidBar3Msg preference, or the built-in text when that preference is unset.
     */
    private void showExpiredWarning(DphTaskManager manager, RouteInfo routeInfo) {
        if (getBar() == 3 && RideRules.isOutsideCityLimit(manager, routeInfo, classNo, jam)) {
            return;
        }

        if (getBar() == 3 && RideRules.isOutsideCityRange(manager, routeInfo, classNo, jam)) {
            return;
        }

        if (getBar() == 3 && getCmd().equals("award") && GlobalState.billingCode.equals("outer")) {
            String addr = getAddr();
            if (!addr.isEmpty()) {
                String msg = PrefsHelper.readString(manager, PrefsHelper.dphVarsPrefs, "bidBar3Msg", "合約過期不能接");
                manager.showMessage(addr + "\n" + msg, 1);
            }
        }
    }

    // Accessor used by the route callback
    static void dispatchWarning(BidTask task, DphTaskManager manager, RouteInfo routeInfo) {
        task.showExpiredWarning(manager, routeInfo);
    }

    /**
     * The first call sets answerSent before showing anything, and every later call returns at once
     * while that flag stays set. Bar 0 shows the address as a plain message. Any other bar posts
     * an upgrade event on the default EventBus; if building that event throws a JSONException,
     * nothing is shown.
     */
    public void showBidPrompt(DphTaskManager manager) {
        if (answerSent) return;
        answerSent = true;

        if (bar == 0) {
            manager.showMessage(getAddr(), 1);
        } else {
            try {
                String msg = getAddr() + "，請升級方案才能接";
                EventMessage event = ShowMessageCommand.factory.create(msg, 1, "ref_upgradepkg", new JSONObject(), "classy", "點擊前往");
                EventBus.getDefault().post(event);
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Does for bar 1 what showExpiredWarning does for bar 3: the same RideRules checks end it
     * silently. An "award" bid under billing code "outer" with a non-empty address posts an
     * upgrade event instead of a direct message.
     */
    private void showUpgradePromptFor(Context activity, RouteInfo routeInfo) {
        if (getBar() == 1 && RideRules.isOutsideCityLimit(activity, routeInfo, classNo, jam)) {
            return;
        }

        if (getBar() == 1 && RideRules.isOutsideCityRange(activity, routeInfo, classNo, jam)) {
            return;
        }

        if (getBar() == 1 && getCmd().equals("award") && GlobalState.billingCode.equals("outer")) {
            try {
                String addr = getAddr();
                if (addr.isEmpty()) return;
                String msg = addr + "，請升級方案才能接";
                EventBus.getDefault().post(ShowMessageCommand.factory.create(msg, 1, "ref_upgradepkg", new JSONObject(), "classy", "查看詳情"));
            } catch (JSONException e) {

            }
        }

    }


    public void showUpgradePrompt(Context activity) {
        if (ready) {
            showUpgradePromptFor(activity, bidInfo);
        } else {
            fetchBidInfo(activity, new AsyncTaskCallback<BidTask>() {
                @Override
                public void onSuccess(BidTask fetched) {
                    dispatchPrompt(BidTask.this, activity, fetched.getBidInfo());
                }

                @Override
                public void onFail(String s) {
                }
            });
        }
    }

    // Accessor used by the route callback
    static void dispatchPrompt(BidTask task, Context activity, RouteInfo routeInfo) {
        task.showUpgradePromptFor(activity, routeInfo);
    }

    /**
     * Each call starts a new background route request from the GlobalState position to getLatLng.
     * On success, bindBidInfo runs before the callback, so the callback already sees ready and
     * bidInfo set; a failure message is passed on unchanged.
     */
    private void fetchBidInfo(Context context, AsyncTaskCallback<BidTask> callback) {
        RouteTask rt = RouteTask.create(context, new AsyncTaskCallback<RouteInfo>() {
            @Override
            public void onSuccess(RouteInfo r) {
                bindBidInfo(r);
                callback.onSuccess(BidTask.this);
            }

            @Override
            public void onFail(String s) {
                callback.onFail(s);
            }
        });
        // Only the OSM route task receives the work id and the bid command.
        if (rt instanceof OsmRouteTask) {
            ((OsmRouteTask) rt).setWorkId(getWid());
            ((OsmRouteTask) rt).setBidType(getCmd());
        }
        rt.setOrigin(new LatLng(GlobalState.getCurrentLatitude(), GlobalState.getCurrentLongitude()));
        rt.setDestination(getLatLng());
        rt.executeInBackground();
    }


    public abstract CharSequence getTitle(Context context);

    public abstract CharSequence getDescription(Context context);

    public int getBar() {
        return bar;
    }

    public String getNote() {
        return note;
    }

    public int getClassNo() {
        return classNo;
    }

    public String getCmd() {
        return cmd;
    }

    public abstract int getType();

    public String getDflag2() {
        return dflag2;
    }

    public RouteInfo getBidInfo() {
        return bidInfo;
    }

    public double getExecSec() {
        return execSec;
    }

    /**
     * Parses extDat again on each call, so each caller gets its own object. Malformed text prints
     * a stack trace and returns an empty object.
     */
    public JSONObject getExtData() {
        try {
            return new JSONObject(extDat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public String getHalt() {
        return halt;
    }

    public String getMdtMsg() {
        return mdtMsg;
    }

    public String getMdtMessage() {
        return mdtMsg;
    }

    public String getSubtitle() {
        return "";
    }

    public long getStartedAt() {
        return startedAt;
    }

    public abstract JSONObject toPayload();

    public String getTipStr() {
        return tipStr;
    }

    /**
     * Reports only isAnswer and answer, for example {"isAnswer":false,"answer":""} for a new task.
     */
    public String toString() {
        JSONObject answerJson = new JSONObject();
        try {
            answerJson.put("isAnswer", isAnswer);
            answerJson.put("answer", answer);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return answerJson.toString();
    }
}
