/*
 * Pairs a station group name with its value; Service2.parseFrom sets both package-private fields
 * directly.
 */
package app.service;

import java.io.Serializable;

public class ServiceGroup implements Serializable {
    String stGroup;
    String value;
    public String getStGroup() {
        return this.stGroup;
    }

    public String getValue() {
        return this.value;
    }
}
