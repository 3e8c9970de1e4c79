package route;

import com.google.android.gms.maps.model.LatLng;

/**
 * One recorded position of a trip: where, how far along the trip in metres, and when (epoch
 * milliseconds). A point made from a position alone has distance 0 and the current time.
 */
public class RoutePoint {
    public final LatLng position;
    public final int distance;
    public final long time;

    public RoutePoint(LatLng position, int distance, long time) {
        this.position = position;
        this.distance = distance;
        this.time = time;
    }

    public RoutePoint(LatLng position) {
        this(position, 0, System.currentTimeMillis());
    }
}
