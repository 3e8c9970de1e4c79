package app.state;

import app.bid3.BidTask;

import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's replies to dispatch popups and bids, sent up through DphTaskManager: "ldph" on the
 * dph service for list-dispatch popups and bid answers, "ldph" on the book service for booking
 * popups, and the commands that carry their own "cmd" as "ggs".
 */
public abstract class BookingMessages {
    private static final String LDPH = "ldph";

    /** Sends a bid answer built by the popup (mid, wid, bid, key_mins, gps...). */
    public static void sendLdphAt(DphTaskManager manager, JSONObject body) {
        manager.sendUpJson("dph", LDPH, false, body.toString());
    }

    /** Sends a book command whose payload names its own cmd. */
    public static void sendBookAt(DphTaskManager manager, JSONObject payload) {
        manager.sendUpJson("book", "ggs", false, payload.toString());
    }

    public static void sendMessage(DphTaskManager manager, String serviceId, JSONObject message) {
        manager.sendUpJson(serviceId, "ggs", false, message.toString());
    }

    /** Sends the task's answer as it stands (answer, autobid, reread) and marks it sent. */
    public static void sendLdphFromTask(DphTaskManager manager, BidTask task) {
        sendLdphAt(manager, task.toPayload());
        task.setAnswerSent(true);
    }

    /** Reports in which list ("d" or "q") an order that was not shown at once is kept. */
    public static void save(DphTaskManager manager, BidTask order) {
        JSONObject body = new JSONObject();
        try {
            body.put("mid", GlobalState.driverMid);
            body.put("wid", order.getWid());
            body.put("list_type", order.getListType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendLdphAt(manager, body);
    }

    /** Tells the server a list-dispatch popup is shown to the driver. */
    public static void sendDefaultLdph(DphTaskManager manager, JSONObject data) {
        sendLdphRequest(manager, data, "", false, false, "");
    }

    /**
     * Replies to a list-dispatch popup: reason is the answer code ("q" when the popup could not
     * be shown), rejected and silent tell whether it was turned away and without a sound.
     */
    public static void sendLdphRequest(DphTaskManager manager, JSONObject data, String reason, boolean rejected, boolean silent, String msg) {
        manager.sendUpJson("dph", LDPH, false, popupReply(data, reason, rejected, silent, msg).toString());
    }

    /** Replies to a booking popup the same way, on the book service. */
    public static void sendBookRequest(DphTaskManager manager, JSONObject data, boolean rejected, boolean silent, String msg) {
        manager.sendUpJson("book", LDPH, false, popupReply(data, "", rejected, silent, msg).toString());
    }

    /** A queued popup replaced by a higher one is turned away silently. */
    public static void dismiss(DphTaskManager manager, JSONObject popup) {
        sendLdphRequest(manager, popup, "q", true, true, "");
    }

    private static JSONObject popupReply(JSONObject data, String reason, boolean rejected, boolean silent, String msg) {
        JSONObject body = new JSONObject();
        try {
            body.put("mid", GlobalState.driverMid);
            body.put("wid", data.optString("workid"));
            body.put("type", data.optString("type"));
            body.put("reason", reason);
            body.put("rejected", rejected ? "1" : "0");
            body.put("silent", silent ? "1" : "0");
            body.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
}
