/*
 * Builds the two meter event messages on the JsonMessage envelope with service id "dph"; each puts
 * its argument under "argStr" and prints, rather than propagates, a JSONException.
 */
package app.analytics;

import app.event.EventMessage;

import org.json.JSONException;

public abstract class MeterCommands {

    public static EventMessage buildMeter(int value) {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("dph");
            m.setCmd("METER");
            // argStr is stored as a JSON number here but as text in buildMeterTrigger.
            m.data.put("argStr", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new EventMessage(m.getRoot());
    }

    public static EventMessage buildMeterTrigger(String value) {
        JsonMessage m = new JsonMessage();
        try {
            m.setServiceId("dph");
            m.setCmd("METER_TRIGGER");
            m.data.put("argStr", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new EventMessage(m.getRoot());
    }

}
