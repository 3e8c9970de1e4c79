package app.net2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The data of the push messages received since login, by key (GlobalState.getPushDataMap).
 */
public class PushDataMap extends HashMap<String, JSONObject> {
}
