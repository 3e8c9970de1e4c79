package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The meter service keeps a frame only when its values differ from the last one, whenever it was read. */
public class BleStatusTest {

    private static BleStatus frame(short price) {
        return new BleStatus("0000123", "1", 12000L, 90000L, price, (short) 30, (short) 5, 0);
    }

    @Test
    public void sameValuesAreTheSameFrameAndOtherValuesAreAnUpdate() throws InterruptedException {
        BleStatus first = frame((short) 85);
        Thread.sleep(2);
        assertEquals(first, frame((short) 85));
        assertNotEquals(first, frame((short) 90));
    }

    @Test
    public void runningTimeEndsWhenTheFrameIsRead() {
        BleStatus status = frame((short) 85);
        assertEquals(90L, (status.getEndMillis() - status.getStartMillis()) / 1000L);
        assertEquals(status.getEndMillis(), status.getEndDate().getTime());
    }
}
