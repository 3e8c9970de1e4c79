package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.TabsRefreshListBinding;
import app.service.ServiceParser;
import app.state.GlobalState;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.atomic.AtomicReference;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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

    /** Hands the scanner in the newest dialog a read code, as the camera does once the dialog has started it. */
    static void scan(String text) {
        View scanner = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content_container)).getChildAt(0);
        assertTrue(MainLoop.until(() -> ReflectionHelpers.getField(scanner, "mResultHandler") != null));
        ReflectionHelpers.<ZXingScannerView.ResultHandler>getField(scanner, "mResultHandler").handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    @Test
    public void theTopScanLooksTheCodeUpAndShowsTheListItNames() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject group = new JSONObject().put("svcId", "bookCar").put("svcName", "預約叫車").put("keyUrl", fixture.backend().url("/list")).put("listStId", new JSONArray())
                .put("stGroupList", new JSONArray().put(new JSONObject().put("stGroup", "gpUncfm").put("value", "可接")).put(new JSONObject().put("stGroup", "gpCfm").put("value", "已接")));
        GlobalState.pointList = ServiceParser.parseServices(new JSONObject().put("listSvcId", new JSONArray().put(group)).toString());
        fixture.backend().answer("/list", "{\"status\":\"OK\",\"svcId\":\"bookCar\",\"stGroup\":\"gpUncfm\",\"showTopBarcode\":true,\"list\":[]}");
        ReserveFragment screen = new ReserveFragment();
        fixture.main(screen);
        TabsRefreshListBinding views = TabsRefreshListBinding.bind(screen.requireView());
        assertTrue(MainLoop.until(() -> views.actionButton.getVisibility() == View.VISIBLE));

        AtomicReference<String> looked = fixture.backend().answer("/api/v1/CourierService/GetBarcode", "{\"Status\":\"OK\",\"Message\":\"已掃描\",\"stGroup\":\"gpCfm\"}");
        AtomicReference<String> asked = fixture.backend().answer("/list", "{\"status\":\"OK\",\"svcId\":\"bookCar\",\"stGroup\":\"gpCfm\",\"list\":[]}");
        views.actionButton.performClick();
        scan("BK1");

        assertTrue(MainLoop.until(() -> asked.get() != null && asked.get().contains("\"stGroup\":\"gpCfm\"")));
        assertTrue(looked.get().contains("\"barCode\":\"BK1\""));
    }
}
