package app.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BleScanServiceTest {

    /** The meter service's base as TaxiMeterBleService extends it: nothing added. */
    public static class MeterScanService extends BleScanService {
    }

    private BleScanService service;
    private ShadowBluetoothLeScanner scanner;

    @Before
    public void bindService() {
        service = Robolectric.buildService(MeterScanService.class).create().get();
        BleScanService.LocalBinder binder = (BleScanService.LocalBinder) service.onBind(new Intent());
        assertSame(service, binder.getService());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeScanner leScanner = service.bluetoothAdapter.getBluetoothLeScanner();
        scanner = shadowOf(leScanner);
    }

    @Test
    public void scanStopsAfterTenSecondsAndTellsItsFinishListener() {
        ScanCallback callback = new ScanCallback() { };
        int[] finished = new int[1];
        service.startScanWithListener(callback, () -> finished[0]++);
        assertEquals(1, scanner.getScanCallbacks().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(1, scanner.getScanCallbacks().size());
        assertEquals(0, finished[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertEquals(1, finished[0]);
    }

    @Test
    public void secondStartWithSameCallbackRestartsTheTimeoutWithoutASecondScan() {
        ScanCallback callback = new ScanCallback() { };
        service.startScan(callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        service.startScan(callback);
        assertEquals(1, scanner.getScanCallbacks().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, scanner.getScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
