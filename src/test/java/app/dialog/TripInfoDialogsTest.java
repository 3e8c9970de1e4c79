package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.trip.StopList;

import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The trip dialog lists the trip's visible stops, one row each with its address. */
@RunWith(RobolectricTestRunner.class)
public class TripInfoDialogsTest {

    @Test
    public void listsEachVisibleStop() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StopList stops = new StopList(new JSONArray(
                "[{\"addr\":\"臺北車站\",\"gpsx\":\"121.51\",\"gpsy\":\"25.04\",\"visible\":\"1\"},"
                        + "{\"addr\":\"松山機場\",\"gpsx\":\"121.55\",\"gpsy\":\"25.06\",\"visible\":\"1\"}]"), "test");
        Dialog dialog = TripInfoDialogs.show(activity, stops, "行程", "");
        dialog.show();

        assertEquals("本次行程", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ListView list = (ListView) ((LinearLayout) dialog.findViewById(R.id.route_list)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        View last = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) last.findViewById(R.id.txt_address)).getText().toString().contains("松山機場"));
    }
}
