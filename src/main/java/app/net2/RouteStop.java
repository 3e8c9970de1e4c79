/*
 * Holds a route stop's title, address, region, location and waypoints.
 */
package app.net2;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class RouteStop {
    public String title;
    public String address;
    public String region;
    public ArrayList waypoints;
    public LatLng location;

    public RouteStop(String title, String address, String region,
                     ArrayList waypoints, LatLng location) {
        this.title = title;
        this.address = address;
        this.region = region;
        // Copies the given waypoints into a new list, so later changes to the caller's list don't
        // affect this stop.
        this.waypoints = new ArrayList<>();
        this.waypoints.addAll(waypoints);
        this.location = location;
    }
}
