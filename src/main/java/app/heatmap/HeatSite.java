package app.heatmap;

/**
 * One heat map circle: its centre (the reply's gpsx is the longitude, gpsy the latitude), radius
 * in metres and the index of its HeatLevel.
 */
public class HeatSite {
    private final double longitude;
    private final double latitude;
    private final double radius;
    private final int level;

    public HeatSite(double gpsX, double gpsY, double radius, int level) {
        this.longitude = gpsX;
        this.latitude = gpsY;
        this.radius = radius;
        this.level = level;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public int getLevel() {
        return level;
    }
}
