package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The Bluetooth meter screen, opened as the meter tab opens it: the server's meter models, scans filtered by the chosen model, a tapped meter connecting. */
@RunWith(RobolectricTestRunner.class)
public class BleMeterFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void listsTheServersModelsAndConnectsAScannedMeterOfTheChosenModel() throws Exception {
        fixture.backend().answer("/drv_bluetooth/cgi/get.do/getDrvBluetoothList", "{\"List\":[{\"Id\":\"yushan\",\"Name\":\"玉山\",\"BluetoothName\":\"TAXI_METER\"}]}");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleMeterFragment screen = new BleMeterFragment();
        fixture.main(screen);
        View view = screen.requireView();
        Spinner models = view.findViewById(R.id.spinner_device);

        assertTrue(MainLoop.until(() -> models.getCount() == 2));
        assertEquals("玉山 (TAXI_METER)", models.getItemAtPosition(0));
        assertEquals("其他", models.getItemAtPosition(1));
        assertTrue(((Switch) view.findViewById(R.id.switch_ble)).isChecked());

        models.setSelection(0);
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals("藍牙需要用電腦設定速率", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(1, new ScanResult(device("AA:BB:CC:DD:EE:02", "XH-BSA01"), null, -60, 0));
        scan.onScanResult(1, new ScanResult(device("AA:BB:CC:DD:EE:01", "TAXI_METER"), null, -50, 0));

        RecyclerView list = view.findViewById(R.id.rv_device_list);
        assertTrue(MainLoop.until(() -> list.getChildCount() == 1));
        TextView name = list.getChildAt(0).findViewById(R.id.tv_device_name);
        TextView status = list.getChildAt(0).findViewById(R.id.tv_connect_status);
        assertEquals("TAXI_METER(AA:BB:CC:DD:EE:01)", name.getText().toString());
        assertEquals("未連接", status.getText().toString());

        list.getChildAt(0).performClick();
        assertTrue(MainLoop.until(() -> "連接中".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_connect_status)).getText().toString())));
    }
}
