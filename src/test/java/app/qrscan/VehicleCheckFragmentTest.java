package app.qrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/**
 * The vehicle check steps of a scanned driver: the check result with his car (VehicleCheckFragment),
 * then the check page and the result it reports (VehicleCheckFragment2).
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleCheckFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private static final String CHECKED = QrScreens.packet("\"rtid\":\"1\",\"rt_pin12\":\"P12\",\"rt_mvpn\":\"12345\","
            + "\"rt_carid\":\"ABC-1234\",\"rt_chkcar_list\":[[\"2026-12-01\",\"合格\"]]");

    private QrScreens scanned(String checkReply) throws Exception {
        QrScreens.serve(backend, "/redir/get.do/redir", body ->
                body.contains("sp_chkcar_get_chkcar_s") ? checkReply : QrScreens.DRIVER);
        QrScreens screens = new QrScreens();
        screens.enterTeamNumber("00123");
        return screens;
    }

    @Test
    public void showsTheCheckOfTheDriversCarThenItsPage() throws Exception {
        QrScreens screens = scanned(CHECKED);
        VehicleCheckFragment check = screens.show(new VehicleCheckFragment());
        assertTrue(MainLoop.until(() -> check.rootBinding.extraView.getText().length() > 0));

        assertEquals("隊編: 12345\n2026-12-01: 合格", check.rootBinding.extraView.getText().toString());
        assertFalse(check.rootBinding.valueView.isEnabled());
        assertTrue(MainLoop.until(() -> backend.path().endsWith("/postap/cgi/get.do/appcmd")));
        assertTrue(backend.body().contains("qrcode_verify"));

        VehicleCheckFragment2 page = screens.show(new VehicleCheckFragment2());
        WebView web = page.rootBinding.webView;
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("P12", loaded.getQueryParameter("pin12"));
        assertEquals("ABC-1234", loaded.getQueryParameter("carid"));
        assertEquals("12345", loaded.getQueryParameter("ck_name"));

        String result = "{\"rt_car_ck_result\":\"1\",\"rt_mvpn\":\"12345\",\"rt_carid\":\"ABC-1234\","
                + "\"rt_groupid\":\"G\",\"rt_carno\":\"7\",\"rt_applicant\":\"王\"}";
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://x.example/ios/use/getData?json=" + Uri.encode(result));
        assertTrue(MainLoop.until(() -> page.rootBinding.subtitleView.getText().length() > 0));
        assertEquals(View.VISIBLE, page.rootBinding.contentContainer.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("五碼隊編: 12345\n車牌: ABC-1234\nG 7 王\n驗車結果: 通過\n", page.rootBinding.subtitleView.getText().toString());
    }

    @Test
    public void aRefusedCheckOffersARetry() throws Exception {
        QrScreens screens = scanned(QrScreens.packet("\"rtid\":\"0\",\"rt_usermsg\":\"查無車籍\""));
        screens.show(new VehicleCheckFragment());

        assertEquals("查無車籍", QrScreens.awaitDialog(null));
        int before = backend.hits();
        QrScreens.press(0);
        assertTrue(MainLoop.until(() -> backend.hits() > before));
    }
}
