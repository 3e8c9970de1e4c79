package app.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.state.GlobalState;

import com.google.android.material.tabs.TabLayout;
import com.zalsalix.onedrv.onedrive.R;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;
import testsupport.MainLoop;

/** The blacklist screen: the last day's trips and the rejected ones in two tabs, and a row's reject/release tap. */
@RunWith(RobolectricTestRunner.class)
public class BlackListFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();
    private final AtomicReference<String> setQuery = new AtomicReference<>();
    private BlackListFragment screen;
    private RecyclerView list;

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void serve(String path, String body) {
        backend.on("/BlackListAction/" + path, exchange -> {
            if (path.startsWith("SetBlack")) setQuery.set(exchange.getRequestURI().getQuery());
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    private static String trips(String key, String wid, String name, String blackSet) {
        return "{\"" + key + "\":[{\"Wid\":\"" + wid + "\",\"CustId\":\"C" + wid + "\",\"Name\":\"" + name
                + "\",\"Detail\":\"d\",\"BlackSet\":\"" + blackSet + "\"}]}";
    }

    /** Opens the screen on a tab and gives that tab's first row once loaded. */
    private View open(int tab, Class<? extends Fragment> page) {
        GlobalState.driverMid = "M9";
        serve("SetBlackFromDriver.ashx", "{\"Status\":\"OK\"}");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen = new BlackListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ((TabLayout) screen.getView().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        assertTrue(MainLoop.until(() -> {
            for (Fragment f : screen.getChildFragmentManager().getFragments()) {
                if (page.isInstance(f) && f.getView() != null) list = f.getView().findViewById(R.id.gridRecyclerView);
            }
            return list != null && list.getChildCount() > 0;
        }));
        return list.getChildAt(0);
    }

    @Test
    public void opensOnTheDaysTripsAndRejectsOneAfterConfirming() throws Exception {
        serve("GetWorkList.ashx", trips("WorkList", "W1", "王先生", "0"));

        View row = open(0, ListFragment.class);
        TabLayout tabs = screen.getView().findViewById(R.id.tab_layout);
        assertEquals("設拒接黑名單", text(screen.getView(), R.id.header_title));
        assertEquals("24小時內行程", tabs.getTabAt(0).getText());
        assertEquals("已設拒接", tabs.getTabAt(1).getText());
        assertEquals("mid=M9", backend.query());
        assertEquals("王先生", text(row, R.id.name));
        assertEquals("設定拒接", text(row, R.id.status));

        row.findViewById(R.id.status).performClick();
        ViewGroup actions = ShadowDialog.getLatestDialog().findViewById(R.id.vertical_actions);
        assertEquals(null, setQuery.get());
        actions.getChildAt(0).performClick();

        assertTrue(MainLoop.until(() -> backend.hits() >= 3));
        assertEquals("mid=M9&wid=W1&custid=CW1&blackset=1", setQuery.get());
    }

    @Test
    public void theRejectedTabReleasesARowWithoutAsking() throws Exception {
        serve("GetWorkList.ashx", "{\"WorkList\":[]}");
        serve("GetBlackListFromDriver.ashx", trips("BlackList", "W2", "李小姐", "1"));

        View row = open(1, ItemListFragment.class);
        assertEquals("解除拒接", text(row, R.id.status));
        row.findViewById(R.id.status).performClick();

        assertTrue(MainLoop.until(() -> setQuery.get() != null));
        assertEquals("mid=M9&wid=W2&custid=CW2&blackset=0", setQuery.get());
    }
}
