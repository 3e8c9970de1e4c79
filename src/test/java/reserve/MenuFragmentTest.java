package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import app.binding.CompatIncludeBinding;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The reservation permission menu, as the reserve screen opens it: its two items share the first row of three, and 預約區域 opens the districts. */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void theItemsFillTheFirstRowAndReservationOpensTheDistricts() throws Exception {
        fixture.backend().answer("/api/v1/driverbookingdistrict", "{\"DistrictInformationList\":[]}");
        MenuFragment menu = new MenuFragment();
        MainActivity main = fixture.main(menu);
        CompatIncludeBinding views = CompatIncludeBinding.bind(menu.requireView());
        assertEquals("預約權限設定", views.footer.titleText.getText().toString());
        ViewGroup row = (ViewGroup) views.compat.getChildAt(0);
        assertEquals(3, row.getChildCount());
        assertEquals("預約區域", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("司機群組", ((TextView) row.getChildAt(1)).getText().toString());

        row.getChildAt(0).performClick();
        assertTrue(MainLoop.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ReservationFragment));
    }
}
