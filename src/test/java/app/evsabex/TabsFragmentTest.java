package app.evsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;

/** The more-functions host: three tabs, and a footer icon that follows the bound meter service. */
@RunWith(RobolectricTestRunner.class)
public class TabsFragmentTest {
    /** The income page's score request goes to this machine. */
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private TaxiMeterBleService meter;

    private View show(boolean bluetoothOn) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        meter = Robolectric.setupService(TaxiMeterBleService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TaxiMeterBleService.class),
                new ComponentName(app, TaxiMeterBleService.class), meter.onBind(new Intent()));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TabsFragment fragment = new TabsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The income page asks for the score as it opens; the ask is let through before the backend closes.
        long end = System.currentTimeMillis() + 1500;
        while (backend.hits() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return fragment.requireView();
    }

    private static int icon(View root) {
        TextView action = root.findViewById(R.id.header_action);
        return shadowOf(action.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void showsThreeTabsAndTheMeterIconFollowsTheLinkWhileOpen() throws Exception {
        View root = show(true);
        TabLayout tabs = root.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("增收入", tabs.getTabAt(0).getText().toString());
        assertEquals("QR收款", tabs.getTabAt(2).getText().toString());
        assertEquals("更多", ((TextView) root.findViewById(R.id.header_title)).getText().toString());
        assertEquals(R.drawable.w_ble_off_24dp, icon(root));
        assertEquals("藍芽車錶", ((TextView) root.findViewById(R.id.header_action)).getText().toString());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        meter.connectDevice(device);
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.w_ble_searching_24dp, icon(root));

        // closed, it lets the meter service go
        TabsFragment fragment = androidx.fragment.app.FragmentManager.findFragment(root);
        android.content.ServiceConnection connection = org.robolectric.util.ReflectionHelpers.getField(fragment, "serviceConnection");
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void bluetoothOffShowsTheNotConnectedIcon() throws Exception {
        assertEquals(R.drawable.tip_action_icon, icon(show(false)));
    }
}
