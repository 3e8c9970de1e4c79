package app.ble;

/**
 * One frame read from the BLE taxi meter: sending number, meter status, distance and time
 * (scaled by 1000), price, low-speed time and distance, and eip.
 */
public class BleStatus {
    public final String sendingNumber;
    public final String status;
    public final long distance;
    public final long time;
    public final short price;
    public final short lowSpeedTime;
    public final short lowSpeedDistance;
    public final int eip;

    public BleStatus(String sendingNumber, String status, long distance, long time, short price,
                     short lowSpeedTime, short lowSpeedDistance, int eip) {
        this.sendingNumber = sendingNumber;
        this.status = status;
        this.distance = distance;
        this.time = time;
        this.price = price;
        this.lowSpeedTime = lowSpeedTime;
        this.lowSpeedDistance = lowSpeedDistance;
        this.eip = eip;
    }
}
