/*
 * Holds a booking's work id and rent-car flag read from JSON, defaulting to "" and false when the
 * keys are missing.
 */
package app.trip;

import org.json.JSONObject;

public class BookingInfo {
    private final String bookWid;
    private final boolean designateRentCar;

    public BookingInfo(final JSONObject jInfo) {
        this.bookWid = jInfo.optString("book_wid");
        this.designateRentCar = jInfo.optBoolean("DesignateRentCar");
    }

    public String getBookWid() {
        return this.bookWid;
    }
}
