package app.hsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLoop.until;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.binding.FlexTagsBinding;
import app.event.EventMessage;
import app.net2.PrefsHelper;

import com.zalsalix.onedrv.onedrive.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The high-speed-rail station screen: the polled site, command and counts shown, the site picker only for registering. */
@RunWith(RobolectricTestRunner.class)
public class HsrFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void showsThePolledSiteItsCommandAndCountsAndOffersThePickerToRegister() throws Exception {
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.hsrDataPrefs, "sites", "[{\"site\":\"H1\",\"zone_fleetid\":\"F\",\"zone_id\":\"Z1\",\"name\":\"台中\"},"
                + "{\"site\":\"H2\",\"zone_fleetid\":\"F\",\"zone_id\":\"Z2\",\"name\":\"彰化\"}]");
        fixture.backend().on("/svc/cgi/get.do/siteMvpnListGet", exchange -> {
            byte[] out = ("{\"status\":\"OK\",\"site_name\":\"高鐵台中站\",\"site\":\"H1\",\"next_cmd\":\"hsr_reg\","
                    + "\"next_cmd_name\":\"登記\",\"ver_status\":\"new\",\"sum_list\":[[\"空車\",3]]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        HsrFragment screen = new HsrFragment();
        Bundle args = new Bundle();
        args.putString("svcId", "HSR");
        screen.setArguments(args);
        fixture.main(screen);
        FlexTagsBinding content = ReflectionHelpers.getField(screen, "contentBinding");

        until(() -> content.labelThree.getText().toString().equals("高鐵台中站"));
        assertEquals("高鐵台中站", content.labelThree.getText().toString());
        assertEquals("登記", content.labelOne.getText().toString());
        assertEquals(View.VISIBLE, content.labelTwo.getVisibility());
        assertEquals(1, content.tagsLayout.getChildCount());
        assertEquals("空車 3", ((TextView) content.tagsLayout.getChildAt(0)).getText().toString());
    }

    @Test
    public void theNoticeDialogShowsTheStationsNotice() throws Exception {
        fixture.backend().reply("{\"status\":\"OK\",\"site_name\":\"高鐵台中站\",\"site\":\"H1\"}");
        HsrFragment screen = new HsrFragment();
        fixture.main(screen);
        EventBus.getDefault().post(new EventMessage(new JSONObject().put("info", new JSONObject().put("svcid", "HSR"))
                .put("data", new JSONObject().put("cmd", "hsr_marquee").put("msg", "請由市民大道側進入"))));
        TextView marquee = screen.requireView().findViewById(R.id.text_note);
        assertTrue(until(() -> marquee.getText().toString().equals("請由市民大道側進入")));

        MainScreen.tap(screen.requireView(), "班區通知");
        assertEquals("請由市民大道側進入", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }
}
