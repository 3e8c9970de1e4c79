/*
 * Holds a payload string stamped with its creation time in epoch milliseconds.
 */
package app.analytics;

public class TimedRequest {
    private String payload;
    private long createdAt;

    public TimedRequest(String payload) {
        this.payload = payload;
        this.createdAt = System.currentTimeMillis();
    }
}
