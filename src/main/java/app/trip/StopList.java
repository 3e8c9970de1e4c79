/*
 * Builds an ordered route from a JSON array of stops and works out where the trip stands: the
 * current stop, the end index, whether the current stop was started or locked, and how many stops
 * are visible. Only the JSON constructor sets state to 0, which isReady requires and
 * TripState.setRoute checks. The other constructors leave an empty list that is not ready or
 * carries a state set by the caller.
 */
package app.trip;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class StopList {
    public String sourceTag;
    public boolean loaded;
    public int state;
    public boolean hasLock;
    public boolean hasStart;
    public boolean lastIsEnd;
    public boolean multiple;
    public ArrayList stops;
    public int endIndex;
    public int currentIndex;
    public int visibleCount;

    public StopList() {
        super();
        this.state = -1;
        this.hasLock = false;
        this.hasStart = false;
        this.lastIsEnd = false;
        this.multiple = false;
        this.stops = new ArrayList();
    }

    // Visible index of the first visible intermediate stop not yet both started and locked.
    private int findEndIndex(final ArrayList points) {
        // The loop skips the first and last stops; when none is pending, the result is size minus
        // one. An empty list throws IndexOutOfBoundsException at get(0).
        final int n = points.size() - 1;
        if (((Stop) points.get(0)).startDt == null) {
            return 0;
        }
        for (int i = 1; i < points.size() - 1; ++i) {
            if (((Stop) points.get(i)).visible && (((Stop) points.get(i)).startDt == null || ((Stop) points.get(i)).lockDt == null)) {
                return ((Stop) points.get(i)).visibleIndex;
            }
        }
        return n;
    }

    // List index of the first stop that is still pending.
    private int findCurrentIndex(final ArrayList points) {
        // Uses the same scan as findEndIndex but returns list positions. Example: in a three-stop
        // list where stop 0 is started and stop 1 is visible, started and locked, the result is 2.
        final int n = ((Stop) points.get(points.size() - 1)).index;
        if (((Stop) points.get(0)).startDt == null) {
            return ((Stop) points.get(0)).index;
        }
        for (int i = 1; i < points.size() - 1; ++i) {
            if (((Stop) points.get(i)).visible && (((Stop) points.get(i)).startDt == null || ((Stop) points.get(i)).lockDt == null)) {
                return ((Stop) points.get(i)).index;
            }
        }
        return n;
    }

    public final ArrayList getStops() {
        return this.stops;
    }

    public final boolean isReady() {
        return this.state == 0;
    }

    public StopList(final boolean loaded, final int state) {
        super();
        this.hasLock = false;
        this.hasStart = false;
        this.lastIsEnd = false;
        this.multiple = false;
        this.loaded = loaded;
        this.state = state;
        this.stops = new ArrayList();
    }

    public StopList(final JSONArray jPoints, final String srcTag) throws JSONException {
        super();
        this.state = -1;
        // n is the visibleIndex of the last visible stop so far, starting at -1. Example: visible
        // flags 1, 0, 1 give visibleIndex values 0, -1, 1.
        int n = -1;
        this.hasLock = false;
        this.hasStart = false;
        this.lastIsEnd = false;
        this.multiple = false;
        this.stops = new ArrayList();
        for (int i = 0; i < jPoints.length(); ++i) {
            final Stop stop = new Stop(jPoints.getJSONObject(i), i, n);
            this.stops.add(stop);
            if (stop.visible) {
                ++n;
            }
        }
        this.endIndex = this.findEndIndex(this.stops);
        this.currentIndex = this.findCurrentIndex(this.stops);
        // With more than two stops, lastIsEnd compares the end index with the last position; with
        // exactly two, it compares currentIndex. With one stop, all three flags stay false.
        final boolean multiple = this.stops.size() > 2;
        this.multiple = multiple;
        if (multiple) {
            // hasLock and hasStart describe the current stop, not the first or last one.
            this.hasLock = ((Stop) this.stops.get(this.currentIndex)).lockDt != null;
            this.hasStart = ((Stop) this.stops.get(this.currentIndex)).startDt != null;
            this.lastIsEnd = (this.stops.size() - 1 == this.endIndex);
        } else if (this.stops.size() == 2) {
            this.hasLock = ((Stop) this.stops.get(this.currentIndex)).lockDt != null;
            this.hasStart = ((Stop) this.stops.get(this.currentIndex)).startDt != null;
            this.lastIsEnd = (this.stops.size() - 1 == this.currentIndex);
        }
        for (int j = 0; j < this.stops.size(); ++j) {
            if (((Stop) this.stops.get(j)).visible) {
                ++this.visibleCount;
            }
        }
        this.loaded = true;
        // state 0 marks the list as ready for TripState.setRoute.
        this.state = 0;
        this.sourceTag = srcTag;
    }
}
