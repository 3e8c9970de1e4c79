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

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.CountDownLatch;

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

    @Test
    public void theChargeButtonWaitsForBothChecksAndOpensTheTransferWithoutRefill() throws Exception {
        CountDownLatch refill = new CountDownLatch(1);
        fixture.backend().answer("/api/v1.1/level/driver", "{\"Txable\":true}");
        fixture.backend().answerOnceOpen("/api/v1.1/appview/allow-credit-refill", "{\"AllowCreditRefill\":false}", refill);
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
