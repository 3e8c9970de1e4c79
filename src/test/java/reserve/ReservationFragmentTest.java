package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.binding.LinearSwitchBinding;
import app.binding.RecyclerIncludeBinding;

import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The reservation districts: the server's list as switches, a toggled one saved by PATCH; a failed load warns and leaves. */
@RunWith(RobolectricTestRunner.class)
public class ReservationFragmentTest {
    private static final String PATH = "/api/v1/driverbookingdistrict";

    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void theListedDistrictsShowAndAToggledOneIsSaved() throws Exception {
        fixture.backend().answer(PATH, "{\"DistrictInformationList\":[{\"DistrictSn\":7,\"CountyName\":\"台北市\",\"DistrictName\":\"大安區\",\"Enable\":false},"
                + "{\"DistrictSn\":8,\"CountyName\":\"台北市\",\"DistrictName\":\"信義區\",\"Enable\":true}]}");
        ReservationFragment screen = new ReservationFragment();
        fixture.main(screen);
        RecyclerIncludeBinding views = RecyclerIncludeBinding.bind(screen.requireView());
        assertEquals("預約區域", views.footer.titleText.getText().toString());
        assertTrue(MainLoop.until(() -> views.list.getAdapter().getItemCount() == 2));
        views.list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        views.list.layout(0, 0, 1080, 1920);
        CompoundButton first = LinearSwitchBinding.bind(views.list.getChildAt(0)).toggleSwitch;
        assertEquals("台北市大安區", first.getText().toString());
        assertFalse(first.isChecked());

        first.setChecked(true);
        views.footer.backButton.performClick();
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null && "成功".equals(dialogText(R.id.title))));
        assertEquals("PATCH", fixture.backend().method());
        JSONObject sent = new JSONObject(fixture.backend().body());
        assertEquals("[{\"DistrictSn\":7,\"Enable\":true}]", sent.getJSONArray("SetDriverBookingDistrictModelList").toString());
        assertFalse(screen.isAdded());
    }

    @Test
    public void aFailedLoadWarnsAndItsButtonLeavesTheScreenOnly() throws Exception {
        fixture.backend().status(500);
        androidx.fragment.app.Fragment below = new androidx.fragment.app.Fragment();
        fixture.main(below);
        ReservationFragment screen = testsupport.MainScreen.show(fixture.main(), new ReservationFragment());
        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null));
        assertEquals("目前無法取得資料，請聯繫客服", dialogText(R.id.message));
        testsupport.MainScreen.tap(ShadowDialog.getLatestDialog(), "了解");
        assertFalse(screen.isAdded());
        assertTrue(below.isAdded());
    }
}
