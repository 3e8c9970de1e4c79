/*
 * Holds a map position and the flag RouteTask sets for interchange entries and segment ends.
 */
package app.net2;

import com.google.android.gms.maps.model.LatLng;

public class RoutePoint {

    public LatLng position;
    public boolean inside;

    public RoutePoint(LatLng position,boolean inside){
        this.position=position;
        this.inside=inside;
    }
}
