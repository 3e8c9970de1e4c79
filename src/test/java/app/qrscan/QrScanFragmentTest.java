package app.qrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.lang.reflect.Field;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The QR release scanner: a scanned code is looked up; an unpaired one is refused and the scan reset. */
@RunWith(RobolectricTestRunner.class)
public class QrScanFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    /** Hands a decoded code to the scanner view's result handler, as the camera does. */
    private static void scan(ZXingScannerView view, String text) throws Exception {
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        ((ZXingScannerView.ResultHandler) handler.get(view)).handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    @Test
    public void aScannedUrlIsLookedUpDirectlyAndAnUnpairedOneRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        backend.reply("{\"status\":\"Err\",\"state\":\"unbind\"}");
        QrScreens screens = new QrScreens();
        QrScanFragment release = screens.show(new QrScanFragment());
        assertEquals("解除司機QR碼", release.rootBinding.header.titleText.getText().toString());
        assertEquals(View.GONE, release.rootBinding.optionsContainer.getVisibility());
        assertEquals("閃光燈", release.rootBinding.toggleSwitch.getText().toString());

        scan(release.rootBinding.scannerView, "https://qr-one.example/dr/AB12");

        assertEquals("QR碼未配對", QrScreens.awaitDialog(null));
        assertEquals("GET", backend.method());
        assertTrue(backend.path().endsWith("/DrvQrBind/Lookup"));
        assertEquals("qrcode=https://qr-one.example/dr/AB12", backend.query());
        assertTrue(MainLoop.until(() -> screens.model().getResults().getValue() == null));
        assertNull(screens.model().getResults().getValue());
    }
}
