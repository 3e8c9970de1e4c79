package app.order;

import org.json.JSONObject;

/**
 * The fixed-fare and route data of one order, read from the "fixFare" object of the fare and
 * route replies. GlobalState.orderInfo holds the current one; a default instance stands for
 * "no fixed fare": zero fares, empty texts and nothing locked.
 */
public class OrderInfo {
    public int fare;
    public int oldFare;
    public String fareMsg = "";
    public String drvMsg = "";
    public boolean isFixFare;
    public boolean isDrvUpd;
    /** Set by the caller from the reply's isApp, not from fixFare. */
    public boolean isApp;
    /** Set by the caller once the fare came from the server. */
    public boolean hasUpdate;
    public String note = "";
    public String routeNote = "";
    public String notice = "";
    /** A locked order's route can't be edited by the driver. */
    public boolean locked;
    public boolean active;
    public boolean isActive;
    public boolean hasNavigation;
    public String compensateFlag = "";
    public String routeMode = "";
    public String points = "";
    public String routes = "";
    public String startCountry = "";
    public String startArea = "";
    public String startCity = "";
    public String endCountry = "";
    public String endArea = "";
    public String endCity = "";
    public int routeDistance;

    public OrderInfo() {
    }

    public OrderInfo(JSONObject json) {
        fare = json.optInt("fare");
        oldFare = json.optInt("oldFare");
        fareMsg = json.optString("fareMsg");
        drvMsg = json.optString("drvMsg");
        isFixFare = json.optBoolean("isFixFare");
        isDrvUpd = json.optBoolean("isDrvUpd");
        note = json.optString("note");
        routeNote = json.optString("routeNote", note);
        notice = json.optString("notice");
        locked = json.optBoolean("locked");
        active = json.optBoolean("active");
        isActive = active;
        hasNavigation = json.optBoolean("hasNavigation");
        compensateFlag = json.optString("compensateFlag");
        routeMode = json.optString("routeMode");
        points = json.optString("points");
        routes = json.optString("routes");
        startCountry = json.optString("startCountry");
        startArea = json.optString("startArea");
        startCity = json.optString("startCity");
        endCountry = json.optString("endCountry");
        endArea = json.optString("endArea");
        endCity = json.optString("endCity");
        routeDistance = json.optInt("routeDistance");
    }

    /**
     * Called once after parsing: a reply without an old fare has not changed the fare, so the old
     * fare is the fare itself.
     */
    public void prepare() {
        if (oldFare == 0) {
            oldFare = fare;
        }
    }
}
