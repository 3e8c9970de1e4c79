package app.event;

import org.json.JSONObject;

/**
 * A command posted on the EventBus: the JSON message ({"info":{"svcid":..},"data":{"cmd":..}})
 * that DphTaskManager routes as if it came from the server.
 */
public class EventMessage {
    public final JSONObject payload;

    public EventMessage(JSONObject payload) {
        this.payload = payload;
    }
}
