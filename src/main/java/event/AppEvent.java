package event;

/**
 * A status event on the EventBus: its type ("GPS_ENABLED", "SHOW_TOAST"...), a code, and an
 * optional payload.
 */
public class AppEvent {
    public final String type;
    public final int code;
    public Object payload;

    public AppEvent(String type, int code) {
        this.type = type;
        this.code = code;
    }

    public AppEvent withPayload(Object payload) {
        this.payload = payload;
        return this;
    }
}
