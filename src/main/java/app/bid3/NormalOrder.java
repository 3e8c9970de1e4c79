/*
 * Turns a bid offer's "data" object into an order whose texts, position and countdown feed the
 * display methods and whose toPayload builds the reply after the driver answers. The reply joins
 * the answer with driver, car and position values read from GlobalState at call time, mapping
 * answers "1" to "4" onto per-order minute values. An idle order stage in GlobalState switches the
 * note, subtitle and meter flag.
 */
package app.bid3;

import com.zalsalix.onedrv.onedrive.R;
import app.state.GlobalState;
import app.net2.DateFormats;
import app.net2.ResourceUtils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalOrder extends TimedBid implements Serializable, ReassignTask {

    private final String wid;
    private final String msg;
    private String toMsg;
    private final double gpsX;
    private final double gpsY;
    private final int countdown;

    private final int key1;
    private final int key2;
    private final int key3;
    private final int key4;

    public NormalOrder(JSONObject payload) throws JSONException {
        super(payload);

        JSONObject data = payload.getJSONObject("data");
        this.wid = data.getString("wid");
        this.msg = data.getString("msg");
        // mdtMsg comes from the parent constructor; a literal "null" text there is cleared so it
        // is not shown in the description and address.
        if (mdtMsg.equals("null")) {
            mdtMsg = "";
        }

        // optString returns "" for a missing key but the text "null" for a JSON null value, so
        // both cases end up empty here.
        this.toMsg = data.optString("to_msg", "");
        if (this.toMsg.equals("null")) {
            this.toMsg = "";
        }
        // Missing coordinates default to 0; gpsy is the latitude and gpsx the longitude, as
        // getLatLng shows.
        this.gpsY = data.optDouble("gpsy", 0);
        this.gpsX = data.optDouble("gpsx", 0);
        if (getBar() == 2) {
            this.countdown = 5;
        } else {
            this.countdown = data.optInt("countdown", 15);
        }

        // A missing buz_param gives "" from optString, which falls back to a fixed tone string;
        // the cmd argument does not affect that default.
        this.note = data.optString("buz_param");
        if (this.note.isEmpty()) {
            this.note = defaultBuzzParam(this.cmd);
        }

        // Default minute values for answers "1" to "4" are 3, 6, 9 and 15.
        this.key1 = data.optInt("key1", 3);
        this.key2 = data.optInt("key2", 6);
        this.key3 = data.optInt("key3", 9);
        this.key4 = data.optInt("key4", 15);
    }

    private String defaultBuzzParam(String cmd) {
        return "beep_1234567_1";
    }

    @Override
    public String getWid() {
        return this.wid;
    }

    /**
     * Collapses answers "1" through "4" to "1" and passes any other text through, e.g. "3" gives
     * "1" and "0" stays "0"; bid must be non-null.
     */
    public String normalizeBid(String bid) {
        if (bid.equals("1") || bid.equals("2") || bid.equals("3") || bid.equals("4")) {
            return "1";
        }
        return bid;
    }

    /**
     * With the default keys, "2" gives "6" and "4" gives "15"; any other text, including "0",
     * gives "".
     */
    public String keyValueFor(String k) {
        if (k.equals("1")) {
            return String.valueOf(this.key1);
        } else if (k.equals("2")) {
            return String.valueOf(this.key2);
        } else if (k.equals("3")) {
            return String.valueOf(this.key3);
        } else if (k.equals("4")) {
            return String.valueOf(this.key4);
        } else {
            return "";
        }
    }

    @Override
    public JSONObject toPayload() {
        super.markFinished();
        JSONObject outData = new JSONObject();

        try {
            outData.put("mid", GlobalState.driverMid);
            outData.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
            outData.put("wid", wid);
            // When enabled, answer "2" with default keys sends key_mins "6" while bid becomes "1";
            // when not enabled, key_mins is "-1" and single is "1".
            outData.put("key_mins", this.enabled ? keyValueFor(this.answer) : "-1");
            outData.put("bid", normalizeBid(this.answer));
            outData.put("app_distance", appDistance);
            outData.put("app_duration", appDuration);
            outData.put("gpsy", GlobalState.getCurrentLatitude());
            outData.put("gpsx", GlobalState.getCurrentLongitude());
            outData.put("ext_dat", getExtData());
            outData.put("mvpn", GlobalState.driverMvpn);
            outData.put("carno", GlobalState.carNo);
            outData.put("pin12", GlobalState.nickname);
            outData.put("carid", GlobalState.carId);
            outData.put("autobid", isAutobid() ? "1" : "0");
            outData.put("reread", reread ? "1" : "");
            outData.put("single", this.enabled ? "0" : "1");
            outData.put("way", this.way);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return outData;
    }

    @Override
    public CharSequence getTitle(Context context) {
        // Span offsets are counted from msg1: with msg "A" and toMsg "B", msg1 is "▲A\n" (3
        // chars), so "▼B" at [3,5) is coloured; inclusive edges let text inserted there take the
        // colour too.
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        final String msg1 = "▲" + this.msg + "\n";
        ssb.append(msg1);
        if (!this.toMsg.isEmpty()) {
            final String msg2 = "▼" + this.toMsg;
            ssb.append(msg2);
            ssb.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(context, R.color.brownMsg)), msg1.length(), msg1.length() + msg2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return ssb;
    }

    @Override
    public CharSequence getDescription(Context context) {
        // add highlight
        SpannableStringBuilder ssb = new SpannableStringBuilder();

            final String msg1 = "▲" + this.mdtMsg + "\n";
            ssb.append(msg1);
            if (!this.toMsg.isEmpty()) {
                final String msg2 = "▼" + this.toMsg;
                ssb.append(msg2);
                ssb.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(context, R.color.brownMsg)), msg1.length(), msg1.length() + msg2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        return ssb;
    }

    @Override
    public String getNote() {
        return GlobalState.isOrderStageIdle() ? "beep_5_20" : this.note;
    }

    @Override
    public int getType() {
        return getBar() == 2 ? 5 : this.countdown;
    }

    @Override
    public String getAddr() {
        return DateFormats.formatTimeNow() + " " + this.mdtMsg;
    }

    @Override
    public String getSubtitle() {
        return GlobalState.isOrderStageIdle() ? "背" : "搶";
    }

    @Override
    public String getAddrExtra() {
        return this.msg;
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(this.gpsY, this.gpsX);
    }

}
