package app.net2;

import android.content.Context;

/**
 * The points of the current paid trip that the e-bill needs: the payment id, the trip type, the
 * waybill id once the e-bill ran, and the hail (boarding), BH5 (payment) and off-car points, each
 * a position and a time. Every setter also writes the value to the dphVars preferences, so load
 * brings the trip back after a restart; a time of 0 means the point is not set.
 */
public class TripState {
    private String paymentId = "";
    private String tripType = "";
    private String waybillId = "";
    private String hailAddress = "";
    private double hailLatitude;
    private double hailLongitude;
    private long hailTimestamp;
    private double bh5Latitude;
    private double bh5Longitude;
    private long bh5Timestamp;
    private double offCarLatitude;
    private double offCarLongitude;
    private long offCarTimestamp;

    /**
     * A hail closer than this to the BH5 point counts as taken at the payment place.
     */
    private static final double HAIL_NEAR_BH5_METERS = 100.0d;

    public void setPaymentId(Context context, String paymentId) {
        this.paymentId = paymentId == null ? "" : paymentId;
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "tripPayId", this.paymentId);
    }

    public void setTripType(Context context, String tripType) {
        this.tripType = tripType == null ? "" : tripType;
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "tripType", this.tripType);
    }

    public void setWaybillId(Context context, String waybillId) {
        this.waybillId = waybillId == null ? "" : waybillId;
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "tripWaybillId", this.waybillId);
    }

    public void setHail(Context context, double latitude, double longitude, long timestamp) {
        hailLatitude = latitude;
        hailLongitude = longitude;
        hailTimestamp = timestamp;
        writePoint(context, "hail", latitude, longitude, timestamp);
    }

    public void setHailWithAddress(Context context, double latitude, double longitude, long timestamp, String address) {
        setHail(context, latitude, longitude, timestamp);
        hailAddress = address == null ? "" : address;
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, "hailAddress", hailAddress);
    }

    public void setBh5(Context context, double latitude, double longitude, long timestamp) {
        bh5Latitude = latitude;
        bh5Longitude = longitude;
        bh5Timestamp = timestamp;
        writePoint(context, "bh5", latitude, longitude, timestamp);
    }

    public void setOffCar(Context context, double latitude, double longitude, long timestamp) {
        offCarLatitude = latitude;
        offCarLongitude = longitude;
        offCarTimestamp = timestamp;
        writePoint(context, "offCar", latitude, longitude, timestamp);
    }

    private static void writePoint(Context context, String name, double latitude, double longitude, long timestamp) {
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, name + "Latitudes", String.valueOf(latitude));
        PrefsHelper.writeString(context, PrefsHelper.dphVarsPrefs, name + "Longitudes", String.valueOf(longitude));
        PrefsHelper.writeLong(context, PrefsHelper.dphVarsPrefs, name + "Timestamps", timestamp);
    }

    private static double readDouble(Context context, String field) {
        try {
            return Double.parseDouble(PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, field, "0"));
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Reads the trip back from the dphVars preferences.
     */
    public void load(Context context) {
        paymentId = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "tripPayId", "");
        tripType = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "tripType", "");
        waybillId = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "tripWaybillId", "");
        hailAddress = PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "hailAddress", "");
        hailLatitude = readDouble(context, "hailLatitudes");
        hailLongitude = readDouble(context, "hailLongitudes");
        hailTimestamp = PrefsHelper.readLong(context, PrefsHelper.dphVarsPrefs, "hailTimestamps", 0L);
        bh5Latitude = readDouble(context, "bh5Latitudes");
        bh5Longitude = readDouble(context, "bh5Longitudes");
        bh5Timestamp = PrefsHelper.readLong(context, PrefsHelper.dphVarsPrefs, "bh5Timestamps", 0L);
        offCarLatitude = readDouble(context, "offCarLatitudes");
        offCarLongitude = readDouble(context, "offCarLongitudes");
        offCarTimestamp = PrefsHelper.readLong(context, PrefsHelper.dphVarsPrefs, "offCarTimestamps", 0L);
    }

    /**
     * Forgets the trip, in memory and in the preferences.
     */
    public void clear(Context context) {
        setPaymentId(context, "");
        setTripType(context, "");
        setWaybillId(context, "");
        setHailWithAddress(context, 0d, 0d, 0L, "");
        setBh5(context, 0d, 0d, 0L);
        setOffCar(context, 0d, 0d, 0L);
    }

    public boolean hasPaymentId() {
        return !paymentId.isEmpty();
    }

    public boolean hasWaybillId() {
        return !waybillId.isEmpty();
    }

    public boolean hasHail() {
        return hailTimestamp != 0L;
    }

    public boolean hasBh5() {
        return bh5Timestamp != 0L;
    }

    public boolean hasOffCar() {
        return offCarTimestamp != 0L;
    }

    /**
     * True when both points are set and the hail lies within HAIL_NEAR_BH5_METERS of the BH5 point.
     */
    public boolean isHailNearBh5() {
        return hasHail() && hasBh5()
                && GeoDistance.distanceMeters(hailLatitude, hailLongitude, bh5Latitude, bh5Longitude) < HAIL_NEAR_BH5_METERS;
    }

    /**
     * The time of the payment (BH5), which the boarding time is picked back from.
     */
    public long getTime() {
        return bh5Timestamp;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getTripType() {
        return tripType;
    }

    public String getHailAddress() {
        return hailAddress;
    }

    public double getHailLatitude() {
        return hailLatitude;
    }

    public double getHailLongitude() {
        return hailLongitude;
    }

    public long getHailTimestamp() {
        return hailTimestamp;
    }

    public double getBh5Latitude() {
        return bh5Latitude;
    }

    public double getBh5Longitude() {
        return bh5Longitude;
    }

    public long getBh5Timestamp() {
        return bh5Timestamp;
    }

    public double getOffCarLatitude() {
        return offCarLatitude;
    }

    public double getOffCarLongitude() {
        return offCarLongitude;
    }

    public long getOffCarTimestamp() {
        return offCarTimestamp;
    }
}
