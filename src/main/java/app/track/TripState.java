package app.track;

import android.location.Location;

import app.state.GlobalState;
import route.RoutePoint;

/**
 * What the meter fare check sends about the trip: where and when the fare was locked (the on
 * point), where the car is now (the off point), the distance, duration, idle time and speed
 * the trip recorder measured, and the time and distance of the GPS jumps the route log left out.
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

    /** Whole seconds of the GPS jumps the route log left out (消失時間). */
    public double getDisappearTime() {
        return GlobalState.audioPlayer.removedTime() / 1000L;
    }

    /** Whole metres of the GPS jumps the route log left out (消失距離). */
    public double getDisappearDistance() {
        return (int) GlobalState.audioPlayer.removedDistance();
    }
}
