/*
 * Runs Bluetooth LE scans for bound clients, keyed by their ScanCallback, and stops each scan ten
 * seconds after it starts by posting a ScanTimeoutTask on a Handler. startScanWithListener stores
 * the task in pendingTimeouts. stopScan cancels the task and removes its entry, and the task
 * itself ends through stopScanThen, so every way a scan ends clears the same entry. onCreate must
 * run before any scan or state call, because it sets the adapter they use.
 */
package app.ble.scan;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.HashMap;

public abstract class BleScanService extends Service {
   private final BleScanService.LocalBinder binder = new BleScanService.LocalBinder();
   /**
    * Created with no looper argument, so it uses the looper of the thread that builds the service,
    * and the timeout tasks run on that thread.
    */
   private final Handler handler = new Handler();
   /**
    * Maps each running ScanCallback to its pending timeout task, with no locking around access.
    */
   private final HashMap pendingTimeouts = new HashMap(1);
   protected BluetoothAdapter bluetoothAdapter;

   /**
    * Static so the timeout task can end a scan. The listener runs only after the scanner is
    * stopped and the map entry is gone, so from inside the listener a new scan with the same
    * callback starts fresh.
    */
   public static void stopScanThen(BleScanService service, ScanCallback callback, ScanFinishListener finishListener) {
      service.stopScan(callback);
      if (finishListener != null) {
         finishListener.onFinished();
      }

   }

   public void connect(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
      // The device address is saved before the GATT connection is requested.
      this.getPreferences().edit().putString("last_device", device.getAddress()).apply();
      device.connectGatt(this, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
   }

   protected SharedPreferences getPreferences() {
      return this.getSharedPreferences("taxi_meter_ble_service", Context.MODE_PRIVATE);
   }

   public boolean isBleSupported() {
      return this.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
   }

   public boolean isBluetoothEnabled() {
      return this.bluetoothAdapter.isEnabled();
   }

   public void startScan(ScanCallback callback) {
      this.startScanWithListener(callback, null);
   }

   /**
    * Calling again with a callback that is already scanning only restarts its ten-second timer,
    * and the second listener is ignored. For example, a start at 0 s and another at 4 s end the
    * scan at 14 s.
    */
   public void startScanWithListener(ScanCallback callback, ScanFinishListener finishListener) {
      // A scan with this callback is already running
      if(pendingTimeouts.containsKey(callback)){
         // Reset timer
         Runnable timeoutTask = (Runnable) pendingTimeouts.get(callback);
         handler.removeCallbacks(timeoutTask);
         handler.postDelayed(timeoutTask, 10000L);
      }else {
         BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
         // The scanner is null while Bluetooth is off; no scan or timeout is started then.
         if (bluetoothLeScanner == null) {
            return;
         }
         ScanTimeoutTask task = new ScanTimeoutTask(this, callback, finishListener);
         handler.postDelayed(task, 10000L);
         bluetoothLeScanner.startScan(callback);
         pendingTimeouts.put(callback, task);
      }
   }

   public void stopScan(ScanCallback callback) {
      BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
      if (scanner != null) {
         scanner.stopScan(callback);
      }

      handler.removeCallbacks((Runnable) pendingTimeouts.get(callback));
      pendingTimeouts.remove(callback);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return this.binder;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      bluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
   }

   public class LocalBinder extends Binder {
      public BleScanService getService() {
         return BleScanService.this;
      }
   }

   public interface ScanFinishListener {
      void onFinished();
   }
}
