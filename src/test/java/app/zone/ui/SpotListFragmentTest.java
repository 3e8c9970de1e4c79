package app.zone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLoop.until;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.LinearIconsTextBinding;
import binding.SpotListBinding;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScreenFixture;

/** The spot list on the main screen: the server's spots as rows, a tap opens that spot's zone status. */
@RunWith(RobolectricTestRunner.class)
public class SpotListFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private Fragment top() {
        shadowOf(Looper.getMainLooper()).idle();
        return fixture.main().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void showsTheSpotsAndATapOpensThatSpotsZoneStatus() throws Exception {
        fixture.backend().on("/spotApi/", exchange -> {
            byte[] out = ("{\"status\":\"OK\",\"fetch_period\":7,\"site_list\":[{\"site\":\"S9\",\"site_name\":\"南港站\","
                    + "\"free\":3,\"mid_cnt\":5,\"max_cnt\":8,\"color_level\":1}]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        SpotListFragment screen = new SpotListFragment();
        fixture.main(screen);
        RecyclerView list = SpotListBinding.bind(screen.requireView()).recyclerView;
        until(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        LinearIconsTextBinding row = LinearIconsTextBinding.bind(list.getChildAt(0));
        assertEquals("南港站", row.textFive.getText().toString());
        assertEquals("3", row.textFour.getText().toString());
        assertEquals("5", row.textThree.getText().toString());

        row.container.performClick();

        Fragment opened = top();
        assertTrue(opened instanceof ZoneStatusFragment);
        assertEquals("SPOT", opened.getArguments().getString("svcId"));
        assertEquals("S9", opened.getArguments().getString("zoneId"));
        assertEquals(7, opened.getArguments().getInt("fetchPeriod"));
    }
}
