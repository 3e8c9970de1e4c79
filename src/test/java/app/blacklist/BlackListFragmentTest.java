package app.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.state.GlobalState;

import com.google.android.material.tabs.TabLayout;
import com.zalsalix.onedrv.onedrive.R;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.LocalBackend;

/** The blacklist screen: two tabs, the last day's trips and the rejected ones, and a row's reject/release tap. */
@RunWith(RobolectricTestRunner.class)
public class BlackListFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String trip(String wid, String name, String blackSet) {
        return "{\"Wid\":\"" + wid + "\",\"CustId\":\"C" + wid + "\",\"Name\":\"" + name + "\",\"Detail\":\"d\",\"BlackSet\":\"" + blackSet + "\"}";
    }

    private RecyclerView list;
    private final java.util.concurrent.atomic.AtomicReference<String> setQuery = new java.util.concurrent.atomic.AtomicReference<>();

    private void serve(String path, String body) {
        backend.on(path, exchange -> {
            if (path.contains("SetBlack")) setQuery.set(exchange.getRequestURI().getQuery());
            byte[] out = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
    }

    private BlackListFragment open() throws InterruptedException {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BlackListFragment screen = new BlackListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        await(() -> {
            RecyclerView[] lists = {null};
            for (androidx.fragment.app.Fragment page : screen.getChildFragmentManager().getFragments()) {
                if (page.isResumed() && page.getView() != null) lists[0] = page.getView().findViewById(R.id.gridRecyclerView);
            }
            list = lists[0];
            return list != null && list.getChildCount() > 0;
        });
        return screen;
    }

    @Test
    public void opensOnTheDaysTripsAndRejectsOneAfterConfirming() throws Exception {
        GlobalState.routeId = "M9";
        serve("/BlackListAction/GetWorkList.ashx", "{\"WorkList\":[" + trip("W1", "王先生", "0") + "]}");
        serve("/BlackListAction/SetBlackFromDriver.ashx", "{\"Status\":\"OK\"}");

        BlackListFragment screen = open();
        TabLayout tabs = screen.getView().findViewById(R.id.tab_layout);
        assertEquals("設拒接黑名單", text(screen.getView(), R.id.header_title));
        assertEquals("24小時內行程", tabs.getTabAt(0).getText());
        assertEquals("已設拒接", tabs.getTabAt(1).getText());
        assertEquals("mid=M9", backend.query());
        View row = list.getChildAt(0);
        assertEquals("王先生", text(row, R.id.name));
        assertEquals("設定拒接", text(row, R.id.status));

        row.findViewById(R.id.status).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(1, backend.hits());
        ((TextView) ((android.view.ViewGroup) confirm.findViewById(R.id.vertical_actions)).getChildAt(0)).performClick();

        await(() -> backend.hits() >= 3);
        assertEquals("mid=M9&wid=W1&custid=CW1&blackset=1", setQuery.get());
    }

    @Test
    public void theRejectedTabReleasesARowWithoutAsking() throws Exception {
        GlobalState.routeId = "M9";
        serve("/BlackListAction/GetWorkList.ashx", "{\"WorkList\":[]}");
        serve("/BlackListAction/GetBlackListFromDriver.ashx", "{\"BlackList\":[" + trip("W2", "李小姐", "1") + "]}");
        serve("/BlackListAction/SetBlackFromDriver.ashx", "{\"Status\":\"OK\"}");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BlackListFragment screen = new BlackListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        TabLayout tabs = screen.getView().findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        await(() -> {
            for (androidx.fragment.app.Fragment page : screen.getChildFragmentManager().getFragments()) {
                if (page instanceof ItemListFragment && page.getView() != null) list = page.getView().findViewById(R.id.gridRecyclerView);
            }
            return list != null && list.getChildCount() > 0;
        });
        View row = list.getChildAt(0);
        assertEquals("李小姐", text(row, R.id.name));
        assertEquals("解除拒接", text(row, R.id.status));

        row.findViewById(R.id.status).performClick();

        await(() -> setQuery.get() != null);
        assertEquals("mid=M9&wid=W2&custid=CW2&blackset=0", setQuery.get());
    }
}
