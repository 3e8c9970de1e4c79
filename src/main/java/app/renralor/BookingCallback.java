package app.renralor;

/**
 * A popup that queues its booking when DphPopupActivity hides it.
 */
public interface BookingCallback {
    void submitBooking();
}
