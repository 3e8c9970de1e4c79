package app.ble;

import java.util.Date;
import java.util.Objects;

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
    /** When this frame was read; the meter's running time (ms) ends here. */
    private final long endMillis;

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
        this.endMillis = System.currentTimeMillis();
    }

    /** The meter's price is the fare, the amount to pay. */
    public int getFare() {
        return price;
    }

    public int getAmount() {
        return price;
    }

    public int getMeterAmount() {
        return price;
    }

    public long getDistance() {
        return distance;
    }

    public long getStartMillis() {
        return endMillis - time;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public Date getStartDate() {
        return new Date(getStartMillis());
    }

    public Date getEndDate() {
        return new Date(endMillis);
    }

    /** The frame carries no toll. */
    public int getTollFare() {
        return 0;
    }

    /** Time the meter counted at low speed, that is stopped or waiting. */
    public int getStopDuration() {
        return lowSpeedTime;
    }

    /** Frames are equal when the meter sent the same values, whenever they were read. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BleStatus)) {
            return false;
        }
        BleStatus other = (BleStatus) o;
        return sendingNumber.equals(other.sendingNumber) && status.equals(other.status)
                && distance == other.distance && time == other.time && price == other.price
                && lowSpeedTime == other.lowSpeedTime && lowSpeedDistance == other.lowSpeedDistance
                && eip == other.eip;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sendingNumber, status, distance, time, price, lowSpeedTime, lowSpeedDistance, eip);
    }

    @Override
    public String toString() {
        return "BleStatus{" + sendingNumber + ", status=" + status + ", distance=" + distance + ", time=" + time
                + ", price=" + price + ", lowSpeedTime=" + lowSpeedTime + ", lowSpeedDistance=" + lowSpeedDistance
                + ", eip=" + eip + "}";
    }
}
