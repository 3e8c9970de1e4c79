package app.zone.ui;

import static org.junit.Assert.assertEquals;
import static testsupport.MainLoop.until;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.binding.ZoneStatusBinding;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.ScreenFixture;

/** A spot's zone status: the polled site, state and command shown; a command refused while the service is off. */
@RunWith(RobolectricTestRunner.class)
public class ZoneStatusFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void showsThePolledSiteAndRefusesACommandWhileTheServiceIsOff() throws Exception {
        fixture.backend().on("/spotApi/cgi/get.do/midMvpnListGet", exchange -> {
            byte[] out = ("{\"status\":\"OK\",\"site_name\":\"南港站\",\"state\":\"to_wait1\",\"change_etag\":\"1\","
                    + "\"next_cmd\":\"in_q\",\"next_cmd_name\":\"進班\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        ZoneStatusFragment screen = new ZoneStatusFragment();
        Bundle args = new Bundle();
        args.putString("svcId", "SPOT");
        args.putString("zoneId", "S9");
        args.putBoolean("hasEtag", true);
        screen.setArguments(args);
        fixture.main(screen);
        ZoneStatusBinding views = ZoneStatusBinding.bind(screen.requireView());
        assertEquals(View.VISIBLE, views.etagTab.getVisibility());
        TextView title = ReflectionHelpers.getField(screen, "titleText");
        TextView action = ReflectionHelpers.getField(screen, "actionText");

        until(() -> title.getText().toString().equals("南港站"));
        assertEquals("南港站", title.getText().toString());
        assertEquals("進班", action.getText().toString());
        assertEquals(View.VISIBLE, views.header.actionButton.getVisibility());

        GlobalState.dutyStatus = 1;
        action.performClick();
        assertEquals("請於首頁啟動服務，才可進退班",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }
}
