package app.callback;

import android.location.Location;

import route.RoutePoint;

/**
 * The route log of the current work id (GlobalState.audioPlayer): the GPS points taken while
 * carrying a passenger, with the distance and time they add up to. A point that would need an
 * impossible speed from the last one is not taken; its distance and time count as removed.
 */
public class ResultCallback {
    /** Faster than this (metres per second, about 200 km/h) a point is a GPS jump. */
    private static final double MAX_SPEED = 55;
    /** Slower than this (metres per second) the car counts as idle. */
    private static final double IDLE_SPEED = 1;

    private String workId = "";
    private RoutePoint last;
    private int size;
    private double totalDistance;
    private long totalTime;
    private double removedDistance;
    private long removedTime;
    private long idleTime;

    /** False for a GPS jump; a new work id starts a new log and is always taken. */
    public synchronized boolean accept(String workId, RoutePoint point) {
        if (!this.workId.equals(workId) || last == null) {
            return true;
        }
        double meters = meters(last, point);
        long millis = point.time - last.time;
        if (millis <= 0 || meters / (millis / 1000.0) > MAX_SPEED) {
            removedDistance += meters;
            removedTime += Math.max(millis, 0);
            return false;
        }
        return true;
    }

    public synchronized void add(String workId, RoutePoint point) {
        if (!this.workId.equals(workId)) {
            this.workId = workId;
            last = null;
            size = 0;
            totalDistance = removedDistance = 0;
            totalTime = removedTime = idleTime = 0;
        }
        if (last != null) {
            double meters = meters(last, point);
            long millis = point.time - last.time;
            totalDistance += meters;
            totalTime += millis;
            if (millis > 0 && meters / (millis / 1000.0) < IDLE_SPEED) {
                idleTime += millis;
            }
        }
        last = point;
        size++;
    }

    private static double meters(RoutePoint a, RoutePoint b) {
        float[] result = new float[1];
        Location.distanceBetween(a.position.latitude, a.position.longitude, b.position.latitude, b.position.longitude, result);
        return result[0];
    }

    public synchronized int size() {
        return size;
    }

    /** Metres. */
    public synchronized double totalDistance() {
        return totalDistance;
    }

    /** Milliseconds. */
    public synchronized long totalTime() {
        return totalTime;
    }

    public synchronized double removedDistance() {
        return removedDistance;
    }

    public synchronized long removedTime() {
        return removedTime;
    }

    /** Whole metres driven. */
    public synchronized int getDistance() {
        return (int) totalDistance;
    }

    /** Whole seconds driven. */
    public synchronized int getDuration() {
        return (int) (totalTime / 1000);
    }

    /** Whole seconds spent at walking pace or standing. */
    public synchronized int getIdleTime() {
        return (int) (idleTime / 1000);
    }

    /** Average speed in km/h, 0 before any time has passed. */
    public synchronized int getSpeed() {
        return totalTime == 0 ? 0 : (int) (totalDistance / (totalTime / 1000.0) * 3.6);
    }
}
