package app.dph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.event.EventMessage;
import app.log.MarqueeDbHelper.MarqueeBean;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The marquee messages dialog: one row a message with its send time, and a button to the page it names. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
    private final List<JSONObject> posted = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onMessage(EventMessage message) {
        posted.add(message.payload);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void rowsShowTimeAndTextAndTheButtonOpensItsPage() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<MarqueeBean> items = new ArrayList<>();
        items.add(new MarqueeBean("1", "加油站優惠", "dph", "", "2026-12-16 08:05:33", 5, "news",
                new JSONObject().put("id", 7), ""));
        items.add(new MarqueeBean("2", "颱風停駛", "dph", "", "bad time", 5, "", new JSONObject(), "看看"));
        new MessageDialog(activity, items);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = (RecyclerView) ((ViewGroup) dialog.findViewById(R.id.content_container)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();

        View first = list.getChildAt(0);
        assertEquals("08:05", ((TextView) first.findViewById(R.id.time_view)).getText().toString());
        assertEquals("加油站優惠", ((TextView) first.findViewById(R.id.message_view)).getText().toString());
        TextView open = first.findViewById(R.id.action_button);
        assertEquals("前往", open.getText().toString());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.action_button).getVisibility());

        open.performClick();
        JSONObject jump = posted.get(posted.size() - 1).getJSONObject("data");
        assertEquals("JUMP_TAB", jump.getString("cmd"));
        assertEquals("news", jump.getString("page"));
        assertEquals(7, jump.getJSONObject("param").getInt("id"));

        ((ViewGroup) dialog.findViewById(R.id.button_layout)).getChildAt(0).performClick();
        assertTrue(!dialog.isShowing());
    }
}
