package app.net2;

/**
 * Distances in metres between two positions given as latitude and longitude in degrees.
 */
public final class GeoDistance {
    private static final double EARTH_RADIUS_METERS = 6371008.8d;

    private GeoDistance() {
    }

    /**
     * Great-circle (haversine) distance.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1d, Math.sqrt(a)));
    }

    /**
     * The north-south leg plus the east-west leg, as a street grid would make a car drive.
     */
    public static double manhattanDistance(double lat1, double lng1, double lat2, double lng2) {
        return distanceMeters(lat1, lng1, lat2, lng1) + distanceMeters(lat2, lng1, lat2, lng2);
    }
}
