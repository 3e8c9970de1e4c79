/*
 * Shared static helpers for the popup handlers: classifying keys, reading the "workid" and "keyN"
 * fields from the popup info, and posting BG_PF. A failed JSON lookup is printed and turned into
 * "", so the handlers carry on without throwing.
 */
package booking;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.event.EventMessage;
import app.net2.JsonMessages;

public abstract class PopupHelper {
    protected static boolean isCancelKey(int key) {
        return key == 7;
    }

    /**
     * Keys 1 to 4 map to the fields key1 to key4, so key 3 reads "key3". A key outside that range,
     * or a missing field, gives "".
     */
    protected static String getKeyText(int key, JSONObject popupInfo) {
        String empty = "";
        if (key > 4 || key < 1) {
            return empty;
        }
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("key");
            stringBuilder.append(key);
            return popupInfo.getString(stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return empty;
        }
    }

    protected static String getWorkId(JSONObject popupInfo) {
        try {
            // getString throws when "workid" is missing, and "" is returned in that case.
            return popupInfo.getString("workid");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    protected static void postBackgroundPopupFlag(boolean enabled) {
        // Nothing is posted when enabled is false.
        if (enabled) {
            EventBus.getDefault().post(new EventMessage(JsonMessages.dphCommand("BG_PF", "")));
        }
    }

    // Key 7 is handled like a timeout (5).
    protected static int normalizeKey(int key) {
        return key == 7 ? 5 : key;
    }
}
