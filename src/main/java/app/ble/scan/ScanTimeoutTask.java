package app.ble.scan;

import android.bluetooth.le.ScanCallback;

/**
 * Posted with a delay by BleScanService; when it fires it stops the scan for its callback and
 * passes no finish listener.
 */
public final class ScanTimeoutTask implements Runnable {
   public final BleScanService service;
   public final ScanCallback callback;

   public ScanTimeoutTask(BleScanService service, ScanCallback callback, BleScanService.ScanFinishListener finishListener) {
      this.service = service;
      this.callback = callback;
   }

   @Override
   public final void run() {
      BleScanService.stopScanThen(this.service, this.callback, null);
   }
}
