package app.driver;

import android.net.Uri;

import app.state.GlobalState;

import org.json.JSONObject;

/**
 * The driver whose wallet is shown: by default the logged-in driver, or the one the driver
 * information API returned for a picked mvpn.
 */
public class DriverIdentity {

    private final String mid;
    private final String mvpn;
    private final String pin10;
    private final String pin12;

    /** The logged-in driver, as GlobalState holds it. */
    public DriverIdentity() {
        this(GlobalState.driverMid, GlobalState.driverMvpn, GlobalState.shiftId, GlobalState.nickname);
    }

    /** The driver of mvpn; a null root leaves its keys empty. */
    public DriverIdentity(String mvpn, JSONObject root) {
        this(root == null ? "" : root.optString("Mid"), mvpn,
                root == null ? "" : root.optString("Pin10"), root == null ? "" : root.optString("Pin12"));
    }

    private DriverIdentity(String mid, String mvpn, String pin10, String pin12) {
        this.mid = mid;
        this.mvpn = mvpn;
        this.pin10 = pin10;
        this.pin12 = pin12;
    }

    /** The wallet page URL with this driver's keys added as query parameters. */
    public String appendIdentity(String url) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("Mid", mid)
                .appendQueryParameter("Pin12", pin12)
                .appendQueryParameter("Pin10", pin10)
                .appendQueryParameter("Mvpn", mvpn)
                .toString();
    }

    public String getMid() {
        return mid;
    }

    public String getMvpn() {
        return mvpn;
    }

    public String getPin10() {
        return pin10;
    }

    public String getPin12() {
        return pin12;
    }
}
