/*
 * Stand-in for the Android MQTT service library's acknowledgement mode (not served on Maven Central).
 */
package info.mqtt.android.service;

public enum Ack {
    AUTO_ACK,
    MANUAL_ACK
}
