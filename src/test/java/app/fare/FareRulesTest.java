package app.fare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.payment.QrResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's fare and payment answers, read as the fare and QR payment screens read them. */
@RunWith(RobolectricTestRunner.class)
public class FareRulesTest {

    @Test
    public void meterFareStatusMapsOnlyTheTwoErrorCodes() throws Exception {
        assertEquals(1, new MeterFareResult(new JSONObject("{\"fare_status\":\"ERR1\",\"alert_msg\":\"too high\"}")).getStatus());
        assertEquals(2, new MeterFareResult(new JSONObject("{\"fare_status\":\"ERR2\"}")).getStatus());
        assertEquals(0, new MeterFareResult(new JSONObject("{\"fare_status\":\"err1\"}")).getStatus());
        assertEquals(0, new MeterFareResult(new JSONObject("{}")).getStatus());
    }

    @Test
    public void registerBalanceKeepsOffsetsParsedBeforeABadOneAndNeedsAPayObject() throws Exception {
        RegisterBalance balance = new RegisterBalance(new JSONObject(
                "{\"msg\":\"ok\",\"remain_amt\":120,\"already_offset_list\":[{\"already_offset\":\"1\",\"ID\":\"a\",\"amt\":50},3],"
                        + "\"pay\":{\"offsetEnable\":\"1\",\"offsetName\":\"E\",\"offset\":\"70\"}}"));
        assertEquals(120, balance.getRemainAmount());
        assertEquals(1, balance.getAlreadyOffsetList().size());
        assertTrue(balance.getPayInfo().isOffsetEnabled());
        assertEquals("70", balance.getPayInfo().getOffset());

        RegisterBalance empty = new RegisterBalance(new JSONObject("{\"pay\":\"none\"}"));
        assertEquals(0, empty.getRemainAmount());
        assertTrue(empty.getAlreadyOffsetList().isEmpty());
        assertNull(empty.getPayInfo());
    }

    @Test
    public void qrPaymentSucceedsOnlyOnSuccAndOkAndWaitsOnStart() throws Exception {
        assertTrue(new QrResult(new JSONObject("{\"status\":\"OK\",\"state\":\"succ\",\"QR\":\"q\"}"), "w").isSuccess());
        assertFalse(new QrResult(new JSONObject("{\"status\":\"ERR\",\"state\":\"succ\"}"), "w").isSuccess());
        QrResult started = new QrResult(new JSONObject("{\"state\":\"start\"}"), "w");
        assertTrue(started.isWaiting());
        assertFalse(started.isSuccess());
        QrResult empty = new QrResult(new JSONObject("{}"), "w");
        assertFalse(empty.isWaiting());
        assertFalse(empty.isSuccess());
    }
}
