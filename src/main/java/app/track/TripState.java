package app.track;

import android.location.Location;

import route.RoutePoint;

/**
 * What the meter fare check sends about the trip: where and when the fare was locked (the on
 * point), where the car is now (the off point), and the distance, duration, idle time and speed
 * the trip recorder measured.
 */
public class TripState {
    private RoutePoint onPoint;
    private RoutePoint offPoint;
    private double distance;
    private double duration;
    private double idleTime;
    private double speed;

    public void setLockPoint(RoutePoint point) {
        this.onPoint = point;
    }

    public void setCurrentPoint(RoutePoint point) {
        this.offPoint = point;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setIdleTime(double idleTime) {
        this.idleTime = idleTime;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public RoutePoint getOnPoint() {
        return onPoint;
    }

    public RoutePoint getOffPoint() {
        return offPoint;
    }

    /** Straight-line metres from the on point to the off point. */
    public float getLineDistance() {
        float[] result = new float[1];
        Location.distanceBetween(onPoint.position.latitude, onPoint.position.longitude,
                offPoint.position.latitude, offPoint.position.longitude, result);
        return result[0];
    }

    public long getStartTime() {
        return onPoint.time;
    }

    public int getStartDistance() {
        return onPoint.distance;
    }

    public double getDistance() {
        return distance;
    }

    /** The time the car stood idle, sent as the time the meter lost the trip. */
    public double getDisappearTime() {
        return idleTime;
    }

    /** Nothing measures the distance covered while idle, so it is sent as 0. */
    public double getDisappearDistance() {
        return 0;
    }
}
