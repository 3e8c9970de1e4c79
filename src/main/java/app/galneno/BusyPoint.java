/*
 * Holds one predicted map point: its position, the color string for its heat, and its ratio.
 */
package app.galneno;

import com.google.android.gms.maps.model.LatLng;

public class BusyPoint {
    public String color;
    public LatLng position;
    public double ratio;

    BusyPoint(LatLng position, String color, double ratio) {
        this.position = position;
        this.color = color;
        this.ratio = ratio;
    }
}
