package wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.binding.WalletBinding;
import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.sun.net.httpserver.HttpHandler;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The wallet: its page with the driver's identity, and the charge button held until the level and refill checks answer. */
@RunWith(RobolectricTestRunner.class)
public class WalletFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static HttpHandler answer(String json, CountDownLatch release) {
        return exchange -> {
            try {
                release.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] out = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        };
    }

    @Test
    public void theChargeButtonWaitsForBothChecksAndOpensTheTransferWithoutRefill() throws Exception {
        CountDownLatch refill = new CountDownLatch(1);
        fixture.backend().on("/api/v1.1/level/driver", answer("{\"Txable\":true}", new CountDownLatch(0)))
                .on("/api/v1.1/appview/allow-credit-refill", answer("{\"AllowCreditRefill\":false}", refill));
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.dphVarsPrefs, "walletWebUrl", "https://wallet.example/page?dark=%%darkmode%%");
        MainActivity main = fixture.main(new Fragment());
        GlobalState.driverMvpn = "654321";
        WalletFragment screen = new WalletFragment();
        main.showFragment(screen);
        shadowOf(Looper.getMainLooper()).idle();
        WalletBinding views = WalletBinding.bind(screen.requireView());
        assertEquals("654321", views.header.backButton.getText().toString());
        String page = shadowOf(views.webView).getLastLoadedUrl();
        assertTrue(page, page.matches("https://wallet\\.example/page\\?dark=[01]&Mid=.*&Mvpn=.*"));
        assertFalse(views.header.chargeButton.isEnabled());

        refill.countDown();
        assertTrue(MainLoop.until(() -> views.header.chargeButton.isEnabled()));
        views.header.chargeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(top instanceof TransferAccountFragment);
    }
}
