package app.qrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The team screen: shows the scanned driver's team number and takes the QR code back from him. */
@RunWith(RobolectricTestRunner.class)
public class TeamEditFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final List<String> tokens = new ArrayList<>();

    private QrScreens scanned(String deleteReply) throws Exception {
        QrScreens.serve(backend, "/redir/get.do/redir", body -> {
            String token = body.replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
            tokens.add(token);
            return token.startsWith("sp_mem_app_get") ? QrScreens.DRIVER : deleteReply;
        });
        QrScreens screens = new QrScreens();
        screens.enterTeamNumber("00123");
        tokens.clear();
        return screens;
    }

    @Test
    public void takesTheCodeBackByBothDeletesThenClearsTheDriver() throws Exception {
        QrScreens screens = scanned(QrScreens.packet("\"rtid\":\"1\",\"rt_usermsg\":\"已回收\""));
        TeamEditFragment team = screens.show(new TeamEditFragment());
        assertEquals("隊編: 12345", team.rootBinding.extraView.getText().toString());
        assertEquals("隊員資料", team.rootBinding.header.titleText.getText().toString());

        team.rootBinding.labelView.performClick();
        assertEquals("已回收", QrScreens.awaitDialog(null));
        assertEquals(List.of("sp_mem_del_qrid_s", "sp_mid_upd_drv_info_s"), tokens);

        QrScreens.press(0);
        assertTrue(MainLoop.until(() -> screens.model().getResults().getValue() == null));
        assertNull(screens.model().getResults().getValue());
    }

    @Test
    public void aFailedFirstDeleteStopsAndIsShown() throws Exception {
        QrScreens screens = scanned(QrScreens.packet("\"rtid\":\"0\""));
        TeamEditFragment team = screens.show(new TeamEditFragment());

        team.rootBinding.labelView.performClick();

        assertEquals("伺服器發生問題，請稍後再試(未找到 RT_MSG)", QrScreens.awaitDialog(null));
        assertEquals(List.of("sp_mem_del_qrid_s"), tokens);
    }
}
