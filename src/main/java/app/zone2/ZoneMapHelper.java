/*
 * Provides static map helpers. One draws a filled polygon for each station's waypoints. The other
 * selects the stations in GlobalState.stationList that lie close to a given point.
 */
package app.zone2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolygonOptions;

import app.net2.GeoDistance;
import app.net2.ResourceUtils;
import app.net2.RouteStop;
import app.state.GlobalState;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public abstract class ZoneMapHelper {

    /**
     * Each polygon is added to the map immediately. The returned list holds the map's Polygon
     * objects in station order, and all of them share the same stroke and fill colors.
     */
    public static ArrayList buildPolygons(Context context, GoogleMap map, ArrayList stations) {
        ArrayList polylines = new ArrayList();
        for (int i = 0; i < stations.size(); i++) {
            PolygonOptions options = new PolygonOptions();
            options.addAll(((RouteStop) stations.get(i)).waypoints);
            options.strokeWidth(4.0f);
            options.fillColor(ResourceUtils.getColor(context, R.color.zone_line_fill));
            options.strokeColor(ResourceUtils.getColor(context, R.color.zone_line_stroke));
            polylines.add(map.addPolygon(options));
        }
        return polylines;
    }

    public static ArrayList zonesNear(LatLng location) {
        ArrayList zones = new ArrayList();
        for (int i = 0; i < GlobalState.stationList.size(); i++) {
            RouteStop zone = (RouteStop) GlobalState.stationList.get(i);
            LatLng zoneLocation = zone.location;
            // A station is kept only when its distance to the location is strictly less than
            // 10000.0; a distance of exactly 10000.0 is skipped. Stations keep their global list
            // order.
            if (GeoDistance.distanceMeters(zoneLocation.latitude, zoneLocation.longitude, location.latitude, location.longitude) >= 10000.0d) {
                continue;
            }
            zones.add(zone);
        }
        return zones;
    }
}
