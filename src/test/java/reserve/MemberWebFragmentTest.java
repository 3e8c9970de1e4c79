package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The member web page as the wallet and payment lists open it: the member's details go with the URL unless asked not to; 關閉 leaves. */
@RunWith(RobolectricTestRunner.class)
public class MemberWebFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static String loaded(MemberWebFragment page) {
        return shadowOf((WebView) page.requireView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void theMemberDetailsGoWithTheUrlAndCloseLeaves() throws Exception {
        MemberWebFragment page = MemberWebFragment.newInstance("https://pay.cabs.example/paysearch");
        MainActivity main = fixture.main(page);
        Uri url = Uri.parse(loaded(page));
        assertEquals("/paysearch", url.getPath());
        assertEquals("178driver", url.getQueryParameter("appId"));
        assertEquals(GlobalState.driverMid, url.getQueryParameter("mid"));
        assertEquals("android", url.getQueryParameter("OSType"));

        MemberWebFragment plain = MainScreen.show(main, MemberWebFragment.newInstance("https://pay.cabs.example/recharge?x=1", false));
        assertEquals("https://pay.cabs.example/recharge?x=1", loaded(plain));
        plain.requireView().findViewById(R.id.btn_close).performClick();
        assertTrue(MainLoop.until(() -> !plain.isAdded() && page.isResumed()));
    }
}
