/*
 * Parses a special bid offer from the payload's "data" object and, like the normal order, provides
 * display texts, a position, a countdown and a reply payload built from GlobalState. It differs in
 * that to_msg is required, the tone is fixed, no minute keys are parsed, and the reply always
 * sends key_mins "-1", single "1" and the answer unchanged as bid.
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

public class SpecialOrder extends BidTask implements Serializable, ReassignTask {

    private final String wid;
    private final String msg;
    private final String toMsg;
    private final double gpsX;
    private final double gpsY;
    private final int countdown;

    public SpecialOrder(JSONObject payload) throws JSONException {
        super(payload);

        JSONObject data = payload.getJSONObject("data");
        this.wid = data.getString("wid");
        this.msg = data.getString("msg");
        // getString throws JSONException when to_msg is absent, so the constructor fails rather
        // than defaulting to an empty text, and the display methods rely on toMsg being non-null.
        this.toMsg = data.getString("to_msg");
        this.gpsY = data.optDouble("gpsy", 0);
        this.gpsX = data.optDouble("gpsx", 0);
        // A bar value of 2 forces a countdown of 5; otherwise the payload value is used,
        // defaulting to 15 when missing.
        if (getBar() == 2) {
            this.countdown = 5;
        } else {
            this.countdown = data.optInt("countdown", 15);
        }

        this.note = "beep_3456_160";
    }

    @Override
    public String getWid() {
        return this.wid;
    }

    @Override
    public JSONObject toPayload() {
        // markFinished is called before any field is written, so it takes effect even if a later
        // put fails and the reply is returned partly filled.
        super.markFinished();
        JSONObject outData = new JSONObject();
        try {
            outData.put("mid", GlobalState.driverMid);
            outData.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
            outData.put("wid", wid);
            outData.put("key_mins", "-1");
            // The raw answer is sent; normal orders instead fold "1" to "4" into "1".
            outData.put("bid", this.answer);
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
            outData.put("single", "1");
            outData.put("way", this.way);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return outData;
    }

    @Override
    public CharSequence getTitle(Context context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // The colour span starts right after msg1 and covers exactly msg2, e.g. msg "A" and toMsg
        // "B" colour offsets 3 to 5.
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
    public int getType() {
        return getBar() == 2 ? 5 : this.countdown;
    }

    @Override
    public String getAddr() {
        // Current time, then the same one-character label that getSubtitle returns, a colon and
        // mdtMsg.
        return DateFormats.formatTimeNow() + " \u734e:" + this.mdtMsg;
    }

    @Override
    public String getSubtitle() {
        return "\u734e";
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
