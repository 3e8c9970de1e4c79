package app.qrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;

/** The driver QR scanner screen: a typed team number is looked up and the driver kept for the next steps. */
@RunWith(RobolectricTestRunner.class)
public class ScannerFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void aTypedTeamNumberIsLookedUpAndKept() throws Exception {
        backend.reply(QrScreens.DRIVER);
        QrScreens screens = new QrScreens();

        UserData driver = screens.enterTeamNumber("00123");

        assertEquals(new UserData("P12", "M1", "12345", "", ""), driver);
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("00123", sent.getString("qrid"));
        assertEquals("sp_mem_app_get_qrid2pin12_s_mirror", sent.getString("token"));
        assertTrue(backend.path().endsWith("/redir/get.do/redir"));
        ScannerFragment scanner = (ScannerFragment) screens.activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals("掃司機QR碼", scanner.rootBinding.header.titleText.getText().toString());
        assertEquals("", scanner.rootBinding.inputField.getText().toString());
    }

    @Test
    public void anEmptyNumberIsRefusedAndAFailedLookupShown() throws Exception {
        QrScreens screens = new QrScreens();
        ScannerFragment scanner = screens.show(new ScannerFragment());

        scanner.rootBinding.actionButton.performClick();
        assertEquals("請輸入隊編", QrScreens.awaitDialog(null));
        assertEquals(0, backend.hits());

        backend.reply("{\"status\":\"ERR\"}");
        scanner.rootBinding.inputField.setText("00123");
        scanner.rootBinding.actionButton.performClick();
        assertEquals("伺服器發生問題，請稍後再試(未找到 DESC)", QrScreens.awaitDialog(ShadowDialog.getLatestDialog()));
    }
}
