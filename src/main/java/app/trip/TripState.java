/*
 * Keeps the pieces of the trip in progress: route, add-on service, fare multiple, fare, offset,
 * payment, booking and extra data. Each setter except setTripId takes a trip id and ignores the
 * value unless it equals the stored one, so data arriving for another trip is dropped; setTripId
 * must therefore be called first. The route, addition, multiple and fare setters also post a debug
 * command on the default EventBus, and setFare may post a referral QR prompt. While a piece is
 * unset, getters return null or defaults such as "", 0, false or on-car, and clear resets
 * everything.
 */
package app.trip;

import android.content.Context;

import com.zalsalix.onedrv.onedrive.MainApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.CommandFactory;
import app.bid.ShowMessageCommand;
import app.net2.PrefsHelper;

import org.greenrobot.eventbus.EventBus;

import app.event.BaseUpCommand;
import app.event.EventMessage;

import app.order.OrderInfo;

public class TripState {
    private String tripId = "";
    private StopList route;
    private AdditionService addition;
    private MultipleFare multiFare;
    private OrderInfo fare;
    private OffsetInfo offsetInfo;
    private PayInfo payInfo;
    private JSONObject extra;
    private BookingInfo booking;

    // Prompts the driver with the referral QR when the rider did not book through the app.
    private void showRefQr() {
        try {
            final Context context = MainApplication.Companion.getLazyInstance();
            // Reads refEnable from the dph vars preferences, defaulting to "N", and posts the QR
            // message with bRecommend parameters only when it is "Y". A JSONException while
            // building them skips the prompt.
            final String refEnable = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "refEnable", "N");
            if (refEnable.equals("Y")) {
                final JSONObject jParas = new JSONObject().put("Id", (Object)"bRecommend").put("type", (Object)"1");
                final EventMessage msg = ShowMessageCommand.factory.create("本趟乘客不是APP叫車。請乘車掃車窗QR、椅背QR、或車機產QR，下載APP，司機還能得100元。", 0, "qr", jParas, "beep_5_20", "點擊前往");
                EventBus.getDefault().post(msg);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOffsetInfo(final String tripId, final OffsetInfo offsetInfo) {
        // Guarded by the trip id, like the other per-trip setters.
        if (this.tripId.equals(tripId)) {
            this.offsetInfo = offsetInfo;
        }
    }

    public void setPayInfo(final String tripId, final PayInfo payInfo) {
        if (this.tripId.equals(tripId)) {
            this.payInfo = payInfo;
        }
    }

    public void setExtra(final String tripId, final JSONObject extra) {
        if (this.tripId.equals(tripId)) {
            this.extra = extra;
        }
    }

    public TripState() {
        super();
    }

    public final void setTripId(final String tripId) {
        this.tripId = tripId;
    }

    public final String getTripId() {
        return this.tripId;
    }

    public void clear() {
        // After clear, only updates tagged with trip id "" are accepted until setTripId is called
        // again.
        this.tripId = "";
        this.route = null;
        this.addition = null;
        this.multiFare = null;
        this.fare = null;
        this.offsetInfo = null;
        this.payInfo = null;
        this.extra = null;
        this.booking = null;
    }

    public final BookingInfo getBooking() {
        return this.booking;
    }

    public final String getBookWid() {
        if (this.booking != null) {
            final BookingInfo booking = this.booking;
            return booking.getBookWid();
        }
        return "";
    }

    public String getFareMsg() {
        final OrderInfo fare = this.fare;
        if (fare != null) {
            return fare.fareMsg;
        }
        return "";
    }

    public int getFare() {
        if (this.fare != null) {
            final OrderInfo fare = this.fare;
            return fare.fare;
        }
        return 0;
    }

    public final MultipleFare getMultiFare() {
        return this.multiFare;
    }

    public final OrderInfo getFareInfo() {
        return this.fare;
    }

    /**
     * Without pay info, the rider is assumed to be in the car, matching PayInfo's own default.
     */
    public PayInfo.GuestState getGuestState() {
        if (this.payInfo == null) {
            return PayInfo.GuestState.GUEST_IS_ON_CAR;
        }
        return this.payInfo.getGuestState();
    }

    public StopList getRoute() {
        return this.route;
    }

    public final OffsetInfo getOffsetInfo() {
        return this.offsetInfo;
    }

    public boolean isOffsetEnabled() {
        return this.offsetInfo != null && this.offsetInfo.isOffsetEnabled();
    }

    public String getOffsetValue() {
        // Returns "" without offset info; with it, also returns "" when abort_flag was "1".
        if (this.offsetInfo == null) {
            return "";
        }
        return this.offsetInfo.getOffset();
    }

    public int getOldFare() {
        if (this.fare != null) {
            final OrderInfo fare = this.fare;
            return fare.oldFare;
        }
        return 0;
    }

    public String getPayMethod() {
        if (this.payInfo == null) {
            return "";
        }
        return this.payInfo.getPayMethod();
    }

    public String getPayMethodV2() {
        if (this.payInfo == null) {
            return "";
        }
        return this.payInfo.getPayMethodV2();
    }

    /**
     * Returns null, not an empty list, while no route is set.
     */
    public final ArrayList getStops() {
        if (this.route == null) {
            return null;
        }
        return this.route.getStops();
    }

    public final JSONObject getExtra() {
        return this.extra;
    }

    /**
     * False both when there is no booking and when book_wid is empty.
     */
    public final boolean hasBookWid() {
        if (this.booking != null) {
            final BookingInfo booking = this.booking;
            return !booking.getBookWid().isEmpty();
        }
        return false;
    }

    /**
     * Reads the flag from the stored fare; false while none is set.
     */
    public boolean isApp() {
        if (this.fare == null) {
            return false;
        }
        return this.fare.isApp;
    }

    public final boolean isFixFare() {
        if (this.fare != null) {
            return this.fare.isFixFare;
        }
        return false;
    }

    /**
     * The addition is stored before the debug data is built, and the broad catch lets the debug
     * command post even if building jData fails partway.
     */
    public final void setAddition(final String tripId, final AdditionService addition) {
        if (this.tripId.equals(tripId)) {
            this.addition = addition;
            final JSONObject jData = new JSONObject();
            try {
                jData.put("enabled", addition.hasCallFlag());
                jData.put("name", addition.getName());
                jData.put("needMeter", addition.needsMeter());
            } catch (Exception e) {
                e.printStackTrace();
            }
            final BaseUpCommand msg = CommandFactory.buildDebugJson("dbg", "ggs", "DBG_TRIP_ADDITION_SERVICE", jData, false, false);
            EventBus.getDefault().post(msg);
        }
    }

    public final void setBooking(final String tripId, final BookingInfo booking) {
        if (this.tripId.equals(tripId)) {
            this.booking = booking;
        }
    }

    /**
     * Logs getMultipleMsg, which is "" unless the service type is the active one and the multiple
     * exceeds 1.0.
     */
    public final void setMultiFare(final String tripId, final MultipleFare multiFare) {
        if (this.tripId.equals(tripId)) {
            this.multiFare = multiFare;
            final JSONObject jData = new JSONObject();
            try {
                jData.put("multipleMsg", multiFare.getMultipleMsg());
            } catch (Exception e) {
                e.printStackTrace();
            }
            final BaseUpCommand msg = CommandFactory.buildDebugJson("dbg", "ggs", "DBG_TRIP_MULTIPLE_DATA", jData, false, false);
            EventBus.getDefault().post(msg);
        }
    }

    public final void setFare(final String tripId, final OrderInfo fare) {
        if (this.tripId.equals(tripId)) {
            // The prompt fires only for the first fare of a trip whose fare is not marked isApp,
            // because the check runs before this.fare is assigned; later fare updates never prompt
            // again.
            if (this.fare == null && !fare.isApp) {
                this.showRefQr();
            }
            this.fare = fare;
            final JSONObject jData = new JSONObject();
            try {
                jData.put("isFixFare", fare.isFixFare);
                jData.put("isDrvUpd", fare.isDrvUpd);
                jData.put("isApp", fare.isApp);
                jData.put("fare", fare.fare);
                jData.put("oldFare", fare.oldFare);
                jData.put("drvMsg", (Object)fare.drvMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Logs the full fare record for this trip, including the previous fare and the driver
            // message.
            final BaseUpCommand msg = CommandFactory.buildDebugJson("dbg", "ggs", "DBG_TRIP_FARE_DATA", jData, false, false);
            EventBus.getDefault().post(msg);
        }
    }

    public final void setRoute(final String tripId, final StopList route) {
        // Only a ready list, with state 0 as set by StopList's JSON constructor, is stored; any
        // other list is ignored without notice.
        if (this.tripId.equals(tripId) && route.isReady()) {
            this.route = route;
            final JSONObject jData = new JSONObject();
            try {
                jData.put("length", route.getStops().size());
                // seq is the list position of the current stop.
                jData.put("seq", route.currentIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final BaseUpCommand msg = CommandFactory.buildDebugJson("dbg", "ggs", "DBG_TRIP_MULTI_POINT", jData, false, false);
            EventBus.getDefault().post(msg);
        }
    }
}
