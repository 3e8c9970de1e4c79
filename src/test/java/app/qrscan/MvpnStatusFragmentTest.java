package app.qrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.state.GlobalState;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The check entry: an inspector gets the two scan options; any other driver sees his own car check. */
@RunWith(RobolectricTestRunner.class)
public class MvpnStatusFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    @Test
    public void anInspectorGetsTheScanOptions() throws Exception {
        GlobalState.driverMvpn = "12345";
        GlobalState.gprsNo = "0912000111";
        backend.reply("{\"IsEnabled\":true}");
        MvpnStatusFragment status = new QrScreens().show(new MvpnStatusFragment());

        assertTrue(MainLoop.until(() -> status.rootBinding.messageView.getVisibility() == View.GONE));

        assertEquals(View.VISIBLE, status.rootBinding.primaryButton.getVisibility());
        assertEquals(View.VISIBLE, status.rootBinding.secondaryButton.getVisibility());
        assertEquals("/api/v1/fleet-inspector", backend.path());
        assertEquals("Mvpn=12345&Phone=0912000111", backend.query());
    }

    @Test
    public void anyOtherDriverSeesHisCarCheck() throws Exception {
        GlobalState.driverMvpn = "12345";
        GlobalState.gprsNo = "0912000111";
        GlobalState.nickname = "P12";
        QrScreens.serve(backend, "/api/v1/fleet-inspector", body -> "{\"IsEnabled\":false}");
        backend.reply(QrScreens.packet("\"rtid\":\"1\",\"rt_pin12\":\"P12\",\"rt_mvpn\":\"12345\",\"rt_carid\":\"C\",\"rt_chkcar_list\":[]"));
        MvpnStatusFragment status = new QrScreens().show(new MvpnStatusFragment());

        assertTrue(MainLoop.until(() -> status.rootBinding.messageView.getText().length() > 0));

        assertEquals("隊編: 12345\n無驗車紀錄", status.rootBinding.messageView.getText().toString());
        assertEquals(View.GONE, status.rootBinding.primaryButton.getVisibility());
        JSONObject sent = new JSONObject(backend.body());
        assertEquals("P12", sent.getString("pin12"));
        assertTrue(backend.path().endsWith("/redir/get.do/redir"));
    }
}
