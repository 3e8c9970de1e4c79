package app.shiftcard;

import org.json.JSONObject;

/**
 * The driver's shift insert cards: how many are left ("count", 0 when absent).
 */
public class ShiftCount {
    private final int count;

    public ShiftCount(JSONObject json) {
        count = json.optInt("count", 0);
    }

    public int getCount() {
        return count;
    }
}
