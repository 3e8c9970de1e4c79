package app.qrscan;

import static org.junit.Assert.assertEquals;

import app.net2.Result;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;

/**
 * The scan flow's lookups against a local server: a scanned QR id becomes the driver's UserData,
 * and a car check the server refuses folds to the server's own message.
 */
@RunWith(RobolectricTestRunner.class)
public class QrLookupTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private static String pin(String qrid) throws InterruptedException {
        Result<UserData> result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new QrPinLookup().queryPinAsync(qrid, cont));
        return result.fold(u -> u.getPin12() + "/" + u.getMid() + "/" + u.getMvpn(), error -> "fail:" + error);
    }

    private static String check(String pin12, String mvpn) throws InterruptedException {
        Result<InspectionResult> result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new CarCheckService().checkCar(pin12, mvpn, cont));
        return result.fold(r -> "ok:" + r.getCarId(), error -> "fail:" + error);
    }

    private static String bind(String code) throws InterruptedException {
        Result<UserData> result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> new QrBindLookup().lookupBind(code, cont));
        return result.fold(u -> u.getPin12() + "/" + u.getQrcode(), error -> "fail:" + error);
    }

    @Test
    public void unboundPlainCodeIsASuccessWithoutDriver() throws Exception {
        backend.reply("{\"status\":\"OK\",\"pkt_json\":[{\"rtid\":\"0\"}]}");
        assertEquals("/CAR-1", bind("CAR-1"));
    }

    @Test
    public void scannedQrIdBecomesTheDriversData() throws Exception {
        backend.reply("{\"status\":\"OK\",\"pkt_json\":[{\"rtid\":\"1\",\"rt_pin12\":\"P12\",\"rt_mvpn\":\"0912\",\"rt_mid\":\"M7\"}]}");
        assertEquals("P12/M7/0912", pin("Q1"));
    }

    @Test
    public void pinLookupWithoutOkStatusFails() throws Exception {
        backend.reply("{\"status\":\"ERR\"}");
        assertEquals("fail:伺服器發生問題，請稍後再試(未找到 DESC)", pin("Q1"));
    }

    @Test
    public void refusedCarCheckFoldsToTheServersMessage() throws Exception {
        backend.reply("{\"status\":\"OK\",\"pkt_json\":[{\"rtid\":\"0\",\"rt_usermsg\":\"車輛未登錄\"}]}");
        assertEquals("fail:車輛未登錄", check("P12", "0912"));
    }
}
