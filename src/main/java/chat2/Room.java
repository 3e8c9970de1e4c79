package chat2;

import java.io.Serializable;

/**
 * A chat room, handed between screens in the "room" argument bundle; the friend list
 * (GlobalState.pendingMessages) holds them with the MQTT topic and the other side's client id.
 */
public class Room implements Serializable {
    private final String name;
    private String topic;
    private String other_client_id;

    public Room(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTopic() {
        return topic;
    }

    public String getOther_client_id() {
        return other_client_id;
    }
}
