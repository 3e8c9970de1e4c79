package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.TabsRefreshListBinding;
import app.service.ServiceParser;
import app.state.GlobalState;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The reservation list: a button per service of the group, its rows from the server, a tap on another service asks for that one. */
@RunWith(RobolectricTestRunner.class)
public class ReserveFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void showsTheServicesRowsAndAsksForATappedService() throws Exception {
        JSONObject group = new JSONObject().put("svcId", "bookCar").put("svcName", "預約叫車").put("keyUrl", fixture.backend().url("/list"))
                .put("listStId", new JSONArray())
                .put("stGroupList", new JSONArray()
                        .put(new JSONObject().put("stGroup", "gpUncfm").put("value", "待確認"))
                        .put(new JSONObject().put("stGroup", "gpCfm").put("value", "已確認")));
        GlobalState.pointList = ServiceParser.parseServices(new JSONObject().put("listSvcId", new JSONArray().put(group)).toString());
        AtomicReference<String> asked = fixture.backend().answer("/list", new JSONObject().put("status", "OK").put("svcId", "bookCar").put("stGroup", "gpUncfm").put("show_top_section", "今日三筆")
                .put("list", new JSONArray().put(new JSONObject().put("wid", "W1").put("title", "台北車站").put("status", "new"))).toString());

        ReserveFragment screen = new ReserveFragment();
        fixture.main(screen);
        TabsRefreshListBinding views = TabsRefreshListBinding.bind(screen.requireView());
        RecyclerView list = views.list;

        assertTrue(MainLoop.until(() -> list.getAdapter().getItemCount() == 1));
        assertTrue(asked.get().contains("\"stGroup\":\"gpUncfm\""));
        assertEquals(2, views.layoutA.getChildCount());
        assertEquals("已確認", ((Button) views.layoutA.getChildAt(1)).getText().toString());
        assertEquals("今日三筆", views.textThree.getText().toString());
        assertEquals(View.VISIBLE, views.titleText.getVisibility());

        asked = fixture.backend().answer("/list", new JSONObject().put("status", "OK").put("svcId", "bookCar").put("stGroup", "gpCfm").put("list", new JSONArray()).toString());
        views.layoutA.getChildAt(1).performClick();

        AtomicReference<String> second = asked;
        assertTrue(MainLoop.until(() -> second.get() != null && list.getAdapter().getItemCount() == 0 && views.textOne.getVisibility() == View.VISIBLE));
        assertTrue(second.get().contains("\"stGroup\":\"gpCfm\""));
    }
}
