/*
 * Builds the messages handed to the event layer: each EventMessage wraps a JsonMessage root shaped
 * as {"info":{"svcid":...},"data":{"cmd":...,...}}, with the service id "dph" or "system" and
 * extra fields per command. The two debug builders instead produce a BaseUpCommand carrying a text
 * payload, either a slash-joined string or a JSON object enriched from GlobalState. Every
 * JSONException raised while filling a message is swallowed, so a message is still returned,
 * though it lacks any fields after the failing put.
 */
package app.analytics;

import app.event.BaseUpCommand;
import app.event.EventMessage;
import app.state.GlobalState;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommandFactory {

    /**
     * For example, buildBh5State(true, "ok") yields data {"cmd":"BH5","state":"1","msg":"ok"};
     * state is sent as the text "1" or "0", not a JSON boolean. On Android's org.json, putting a
     * null value removes the key, so a null connectInfo leaves "msg" out.
     */
    public static EventMessage buildBh5State(boolean online, String connectInfo) {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("dph");
            m.setCmd("BH5");
            m.data.put("state", online ? "1" : "0");
            m.data.put("msg", connectInfo);
        } catch (JSONException ex) {}
        return new EventMessage(m.getRoot());
    }

    /**
     * A null param likewise drops the "param" key; a non-null one is nested as an object inside
     * data.
     */
    public static EventMessage buildJumpTab(String tab, JSONObject param) {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("system");
            m.setCmd("JUMP_TAB");
            m.data.put("page", tab);
            m.data.put("param", param);
        } catch (JSONException ex) {}
        return new EventMessage(m.getRoot());
    }

    public static EventMessage buildMoreTripDataUpdate() {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("system");
            m.setCmd("MORE_TRIP_DATA_UPDATE");
        } catch (JSONException ex) {}
        return new EventMessage(m.getRoot());
    }

    public static EventMessage buildAddMsg(String msg, String msgType) {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("system");
            m.setCmd("ADD_MSG");
            m.data.put("msg", msg);
            m.data.put("type", msgType);
        } catch (JSONException ex) {}
        return new EventMessage(m.getRoot());
    }

    public static EventMessage buildPowerCut(String cutMsg) {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("dph");
            m.setCmd("PWRCUT");
            m.data.put("msg", cutMsg);
        } catch (JSONException ex) {}
        return new EventMessage(m.getRoot());
    }

    public static EventMessage buildPopToRoot() {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("system");
            m.setCmd("POP_TO_ROOT");
        } catch (JSONException ex) {}
        return new EventMessage(m.getRoot());
    }

    public static EventMessage buildSts() {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("dph");
            m.setCmd("STS");
        } catch (JSONException ex) {}
        return new EventMessage(m.getRoot());
    }

    /**
     * The payload is "DBG/" + tag + "/" + value, so tag "net" and value "up" give "DBG/net/up"; a
     * null argument appears as the text "null".
     */
    public static BaseUpCommand buildDebugStr(String protoName, String channelName, String tag, String value) {
        final String mName = "sBaseUpCmdStr";
        return new BaseUpCommand(mName, protoName, channelName, "DBG/" + tag + "/" + value, false);
    }

    /**
     * Works on a copy made by re-parsing json.toString(), so the caller's object is left unchanged. A
     * null json, or a copy that fails to parse, starts from an empty object.
     */
    public static BaseUpCommand buildDebugJson(String protoName, String channelName, String tag, JSONObject json,
                                               boolean hasLoc, boolean fillGs) {
        final String mName = "sBaseUpCmdJson";
        JSONObject copy;
        if (json != null) {
            try {
                copy = new JSONObject(json.toString());
            } catch (JSONException ex) {
                copy = new JSONObject();
                ex.printStackTrace();
            }
        } else {
            copy = new JSONObject();
        }

        // If any put throws, the later puts are skipped but the copy built so far is still sent.
        try {
            // These overwrite any "cmd" or "sub_cmd" keys already present in json.
            copy.put("cmd", "DBG");
            copy.put("sub_cmd", tag);
            // hasLoc adds the current position read from GlobalState at build time, and fillGs
            // adds three GlobalState values under the keys shown.
            if (hasLoc) {
                copy.put("latitude", GlobalState.getCurrentLatitude());
                copy.put("longitude", GlobalState.getCurrentLongitude());
            }
            if (fillGs) {
                copy.put("sts_dph_state", GlobalState.dutyStatus);
                copy.put("sts_meter_state", GlobalState.orderStage);
                copy.put("bid_state", GlobalState.dispatchMode);
            }
        } catch (JSONException ex) {}
        return new BaseUpCommand(mName, protoName, channelName, copy.toString(), false);
    }

    /**
     * Unlike buildBh5State, the two flags are stored as JSON booleans rather than "1"/"0" text.
     */
    public static EventMessage buildGetListBidEvent(boolean isFromNotify, boolean isFromSocket) {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("system");
            m.setCmd("GET_LIST_BID_EVENT");
            m.data.put("isFromNotify", isFromNotify);
            m.data.put("isFromSocket", isFromSocket);
        } catch (JSONException ex) {}
        return new EventMessage(m.getRoot());
    }

    public static ExtraCommand createExtraCommand() {
        return new ExtraCommand();
    }

}
