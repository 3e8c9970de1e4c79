/*
 * Holds how a trip is paid and whether the rider is in the car, parsed from JSON; the pay methods
 * default to "" when missing.
 */
package app.trip;

import org.json.JSONObject;

public class PayInfo {
    private GuestState guestState;
    private String payMethod;
    private String payMethodV2;

    public PayInfo(final JSONObject jInfo) {
        super();
        // Starts as on-car and switches only when app_not_in_car is exactly "1".
        this.guestState = GuestState.GUEST_IS_ON_CAR;
        if (jInfo.optString("app_not_in_car", "").equals("1")) {
            this.guestState = GuestState.GUEST_IS_NOT_ON_CAR;
        }
        this.payMethod = jInfo.optString("pay_method");
        this.payMethodV2 = jInfo.optString("pay_method_v2");
    }

    public GuestState getGuestState() {
        return this.guestState;
    }

    public String getPayMethod() {
        return this.payMethod;
    }

    public String getPayMethodV2() {
        return this.payMethodV2;
    }

    public enum GuestState {
        GUEST_IS_ON_CAR

        ,
        GUEST_IS_NOT_ON_CAR;
    }
}
