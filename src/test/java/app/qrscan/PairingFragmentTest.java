package app.qrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** Pairing an unpaired driver's code to a plate: two steps, then the redirect and update-info calls. */
@RunWith(RobolectricTestRunner.class)
public class PairingFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final List<String> tokens = new ArrayList<>();
    private static final String UNPAIRED = QrScreens.packet("\"rtid\":\"1\",\"rt_pin12\":\"\",\"rt_mvpn\":\"12345\",\"rt_mid\":\"M1\"");
    private static final String REDIRECTED = QrScreens.packet("\"rtid\":\"1\",\"rt_pin12\":\"P12\",\"rt_qrid\":\"Q\","
            + "\"rt_mid\":\"M1\",\"rt_carno\":\"7\",\"rt_grpid\":\"G\"");

    private PairingFragment scanned(QrScreens screens, String redirectReply, String updateReply) throws Exception {
        QrScreens.serve(backend, "/redir/get.do/redir", body -> {
            String token = body.replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
            tokens.add(token);
            return token.equals("sp_mem_upd_qrid_s") ? redirectReply : token.equals("sp_mid_upd_drv_info_s") ? updateReply : UNPAIRED;
        });
        screens.enterTeamNumber("00123");
        tokens.clear();
        return screens.show(new PairingFragment());
    }

    @Test
    public void pairsThePlateInTwoStepsThenLooksTheCodeUpAgain() throws Exception {
        QrScreens screens = new QrScreens();
        PairingFragment pairing = scanned(screens, REDIRECTED, QrScreens.packet("\"rtid\":\"1\""));
        assertEquals("隊員資訊", pairing.rootBinding.header.titleText.getText().toString());

        pairing.rootBinding.editText.setText("ABC-1234");
        assertTrue(pairing.rootBinding.titleView.isEnabled());
        pairing.rootBinding.titleView.performClick();
        assertTrue(MainLoop.until(() -> "確認資訊".contentEquals(pairing.rootBinding.header.titleText.getText())));
        assertEquals("ABC-1234", pairing.rootBinding.hintView.getText().toString());
        assertEquals(View.VISIBLE, pairing.rootBinding.firstContainer.getVisibility());

        pairing.rootBinding.titleView.performClick();
        assertEquals("登入成功", QrScreens.awaitDialog(null));
        assertEquals(List.of("sp_mem_upd_qrid_s", "sp_mid_upd_drv_info_s", "sp_mem_app_get_qrid2pin12_s_mirror"), tokens);
    }

    @Test
    public void anEmptyPlateDisablesAndEachFailedCallShowsItsOwnMessage() throws Exception {
        QrScreens screens = new QrScreens();
        PairingFragment pairing = scanned(screens, REDIRECTED, QrScreens.packet("\"rtid\":\"0\""));
        pairing.rootBinding.editText.setText("A");
        pairing.rootBinding.editText.setText("");
        assertFalse(pairing.rootBinding.titleView.isEnabled());
        assertEquals(0.35f, pairing.rootBinding.titleView.getAlpha(), 0.001f);

        pairing.rootBinding.editText.setText("ABC-1234");
        pairing.rootBinding.titleView.performClick();
        assertTrue(MainLoop.until(() -> "確認配對".contentEquals(pairing.rootBinding.titleView.getText())));
        pairing.rootBinding.titleView.performClick();
        assertEquals("伺服器發生問題，請稍後再試(未找到 RT_MSG)", QrScreens.awaitDialog(null));
    }
}
