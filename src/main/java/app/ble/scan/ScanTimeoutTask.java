package app.ble.scan;

import android.bluetooth.le.ScanCallback;

/**
 * Posted with a delay by BleScanService; when it fires it stops the scan for its callback and
 * then calls the finish listener the scan was started with, if any.
 */
public final class ScanTimeoutTask implements Runnable {
   public final BleScanService service;
   public final ScanCallback callback;
   public final BleScanService.ScanFinishListener finishListener;

   public ScanTimeoutTask(BleScanService service, ScanCallback callback, BleScanService.ScanFinishListener finishListener) {
      this.service = service;
      this.callback = callback;
      this.finishListener = finishListener;
   }

   @Override
   public final void run() {
      BleScanService.stopScanThen(this.service, this.callback, this.finishListener);
   }
}
