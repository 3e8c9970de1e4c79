package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.Manifest;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** A reservation's detail: its title and the state's keys as buttons; a key posts its update and a "list" reply hands the new state back. */
@RunWith(RobolectricTestRunner.class)
public class ReserveDetailFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void aKeyPostsItsUpdateAndTheListReplyGoesToTheListener() throws Exception {
        JSONObject key = new JSONObject().put("name", "接單").put("colorId", "1").put("cfmtext", "").put("sktCmd", "")
                .put("post", new JSONObject().put("update", "accept").put("stGroup", "gpCfm").put("view", "list"));
        JSONObject svc = new JSONObject().put("stGroupList", new JSONArray()).put("svcId", "bookCar").put("svcName", "預約叫車")
                .put("keyUrl", fixture.backend().url("/detail")).put("listStId", new JSONArray().put(new JSONObject().put("stId", "S1")
                        .put("stKeysDetail", new JSONArray().put(key)).put("stKeysList", new JSONArray())));
        JSONObject detail = new JSONObject().put("title", "訂單 W1").put("wid", "W1").put("svcId", "bookCar").put("stId", "S1")
                .put("stGroup", "gpUncfm").put("svcName", "預約叫車").put("stName", "待確認").put("svcJson", svc);
        List<String> heard = new ArrayList<>();
        ReserveDetailFragment screen = ReserveDetailFragment.newInstance(detail);
        screen.setListener(new ReserveDetailFragment.ReserveListener() {
            public void setStateGroup(String stateGroup) { heard.add("group " + stateGroup); }
            public void setWorkId(String serviceId) { heard.add("svc " + serviceId); }
            public void setDetailResponse(String jsonDetail) { }
        });
        fixture.main(screen);
        View view = screen.requireView();
        assertEquals("訂單 W1", ((TextView) view.findViewById(R.id.reserve_detail_title)).getText().toString());
        Button option = view.findViewById(R.id.option1_button);
        assertEquals("接單", option.getText().toString());
        assertEquals(View.VISIBLE, option.getVisibility());

        AtomicReference<String> asked = fixture.backend().answer("/detail", "{\"status\":\"OK\",\"stGroup\":\"gpCfm\"}");
        option.performClick();

        assertTrue(MainLoop.until(() -> heard.size() == 2));
        JSONObject sent = new JSONObject(asked.get().substring(asked.get().indexOf(' ') + 1));
        assertEquals("W1", sent.getString("wid"));
        assertEquals("accept", sent.getString("updCmd"));
        assertEquals("list", sent.getString("view"));
        assertEquals("[svc bookCar, group gpCfm]", heard.toString());
    }

    @Test
    public void aStateWithFourKeysShowsTheFirstThree() throws Exception {
        JSONArray keys = new JSONArray();
        for (String name : new String[]{"接單", "拒絕", "改派", "取消"}) {
            keys.put(new JSONObject().put("name", name).put("colorId", "1").put("cfmtext", "").put("sktCmd", "")
                    .put("post", new JSONObject().put("update", "u").put("stGroup", "gpCfm").put("view", "list")));
        }
        JSONObject svc = new JSONObject().put("stGroupList", new JSONArray()).put("svcId", "bookCar").put("svcName", "預約叫車").put("keyUrl", "")
                .put("listStId", new JSONArray().put(new JSONObject().put("stId", "S1").put("stKeysDetail", keys).put("stKeysList", new JSONArray())));
        JSONObject detail = new JSONObject().put("title", "訂單 W1").put("wid", "W1").put("svcId", "bookCar").put("stId", "S1")
                .put("stGroup", "gpUncfm").put("svcName", "預約叫車").put("stName", "待確認").put("svcJson", svc);
        ReserveDetailFragment screen = ReserveDetailFragment.newInstance(detail);
        fixture.main(screen);
        assertEquals("改派", ((Button) screen.requireView().findViewById(R.id.option3_button)).getText().toString());
    }

    @Test
    public void aVoucherFromTheGalleryIsUploadedAndShownInTheGrid() throws Exception {
        JSONObject svc = new JSONObject().put("stGroupList", new JSONArray()).put("svcId", "bookCar").put("svcName", "預約")
                .put("keyUrl", fixture.backend().url("/key")).put("listStId", new JSONArray());
        JSONObject upload = new JSONObject().put("title", "乘車憑證");
        JSONObject detail = new JSONObject().put("status", "OK").put("format", "taxiCourier").put("svcId", "bookCar")
                .put("stGroup", "gpCfm").put("order", new JSONObject().put("wid", "W1").put("stId", "S1").put("stName", "已接單"))
                .put("block", new JSONArray().put(new JSONObject().put("stop", "0").put("upload", upload))).put("svcJson", svc);
        ReserveDetailFragment screen = ReserveDetailFragment.newInstance(detail);
        MainActivity main = fixture.main(screen);
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        AtomicReference<String> sent = fixture.backend().answer("/uploadapi/", "{\"rt_id\":\"1\",\"rt_codemsg\":\"上傳成功\"}");
        upload.put("picture", new JSONArray().put(fixture.backend().url("/v1.png")));
        fixture.backend().answer("/key", detail.toString());

        ArrayList<View> storage = new ArrayList<>();
        screen.requireView().findViewsWithText(storage, "相簿", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        storage.get(0).performClick();
        // the device's gallery hands back its picture
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/picture.png").getAbsoluteFile())));

        ArrayList<View> view = new ArrayList<>();
        assertTrue(MainLoop.until(() -> {
            screen.requireView().findViewsWithText(view, "查看", View.FIND_VIEWS_WITH_TEXT);
            return !view.isEmpty();
        }));
        assertTrue(sent.get().contains("W1") && sent.get().contains("PNG"));
        assertEquals("上傳成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        view.get(0).performClick();
        PhotoGridFragment grid = MainScreen.shown(main, PhotoGridFragment.class);
        assertEquals("[" + fixture.backend().url("/v1.png") + "]", grid.urls.toString());
    }

    @Test
    public void aParcelsScannedCodeIsLookedUpForItsOrderAndItsListHandedBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject detail = new JSONObject().put("format", "courier").put("title", "代送文件").put("wid", "W1").put("svcId", "bookCar").put("stId", "S1")
                .put("stGroup", "gpUncfm").put("svcName", "預約叫車").put("stName", "可接").put("showDetailBarcode", true)
                .put("svcJson", new JSONObject().put("stGroupList", new JSONArray()).put("listStId", new JSONArray()));
        List<String> heard = new ArrayList<>();
        ReserveDetailFragment screen = ReserveDetailFragment.newInstance(detail);
        screen.setListener(new ReserveDetailFragment.ReserveListener() {
            public void setStateGroup(String stateGroup) { heard.add(stateGroup); }
            public void setWorkId(String serviceId) { }
            public void setDetailResponse(String jsonDetail) { }
        });
        fixture.main(screen);
        Button scan = screen.requireView().findViewById(R.id.ticket_barcode_button);
        assertEquals(View.VISIBLE, scan.getVisibility());

        AtomicReference<String> looked = fixture.backend().answer("/api/v1/CourierService/GetBarcode", "{\"Status\":\"OK\",\"Message\":\"已取件\",\"stGroup\":\"gpCfm\"}");
        scan.performClick();
        ReserveFragmentTest.scan("PKG1");

        assertTrue(MainLoop.until(() -> heard.size() == 1));
        assertEquals("gpCfm", heard.get(0));
        assertTrue(looked.get().contains("\"wrkorderId\":\"W1\"") && looked.get().contains("\"barCode\":\"PKG1\""));
    }
}
