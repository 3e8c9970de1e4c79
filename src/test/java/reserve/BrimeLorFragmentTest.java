package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.binding.LinearTwoTextBinding;
import app.binding.RecyclerIncludeBinding;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.MainLoop;
import testsupport.MainScreen;
import testsupport.ScreenFixture;

/** The driver group list: the server's groups, "管理" on a managed group opening its driver list; a failed load tells why and goes back. */
@RunWith(RobolectricTestRunner.class)
public class BrimeLorFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void listsTheGroupsAndManageOpensTheGroupsDrivers() throws Exception {
        AtomicReference<String> asked = fixture.backend().answer("/api/v1/driverbookinggroup",
                "{\"GroupInformationList\":[{\"BrimeLor\":\"G1\",\"BrimeLorName\":\"機場群\",\"Class\":1},{\"BrimeLor\":\"G2\",\"BrimeLorName\":\"夜班群\",\"Class\":0}]}");
        BrimeLorFragment screen = new BrimeLorFragment();
        MainActivity main = fixture.main(screen);
        RecyclerIncludeBinding views = RecyclerIncludeBinding.bind(screen.requireView());
        RecyclerView list = views.list;
        assertEquals("司機群組", views.footer.titleText.getText().toString());

        assertTrue(MainLoop.until(() -> list.getChildCount() == 2));
        assertTrue(asked.get().startsWith("/api/v1/driverbookinggroup?"));
        LinearTwoTextBinding first = LinearTwoTextBinding.bind(list.getChildAt(0));
        assertEquals("機場群", first.secondaryText.getText().toString());
        assertEquals("管理", first.primaryText.getText().toString());

        fixture.backend().answer("/api/v1/driverbookinggroup/getmidlist", "{\"DriverInformationList\":[]}");
        first.primaryText.performClick();
        DriverListFragment drivers = MainScreen.shown(main, DriverListFragment.class);
        assertNotNull(drivers);
        assertEquals("司機管理: 機場群", app.binding.ListScreenBinding.bind(drivers.requireView()).includeHeader.titleText.getText().toString());
    }

    @Test
    public void aFailedLoadTellsWhyAndGoesBack() throws Exception {
        fixture.backend().status(500);
        BrimeLorFragment screen = new BrimeLorFragment();
        MainActivity main = fixture.main(screen);

        assertTrue(MainLoop.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && "目前無法取得資料，請聯繫客服".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString())));
        MainScreen.tap(ShadowDialog.getLatestDialog(), "了解");
        assertNull(MainScreen.shown(main, BrimeLorFragment.class));
    }
}
