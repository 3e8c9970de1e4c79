package chat2;

import java.io.Serializable;

/** A chat room, handed between screens in the "room" argument bundle. */
public class Room implements Serializable {
    private final String name;

    public Room(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
