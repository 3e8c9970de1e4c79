package app.menuconfig;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

/**
 * The site a driver is sent to, from the site lookup reply or the dispatch command that assigns
 * it: the work id, the target position (y latitude, x longitude, as the ccapi requests send
 * them) and the radius in metres within which the driver counts as arrived.
 */
public class DriverProfile {
    private final String workId;
    private final LatLng target;
    private final double radius;
    private final String title;
    private final long expiryMillis;

    public DriverProfile(JSONObject json) {
        workId = json.optString("work_id");
        target = new LatLng(json.optDouble("y", 0d), json.optDouble("x", 0d));
        radius = json.optDouble("radius", 0d);
        // "title" and "expiration_time" (epoch seconds), as in the dispatch popups.
        title = json.optString("title");
        expiryMillis = json.optLong("expiration_time") * 1000L;
    }

    public String getWorkId() {
        return workId;
    }

    public LatLng targetPoint() {
        return target;
    }

    public double arrivalRadius() {
        return radius;
    }

    public String getTitle() {
        return title;
    }

    /** When the DphToSite dialog closes by itself. */
    public long getExpiryMillis() {
        return expiryMillis;
    }
}
