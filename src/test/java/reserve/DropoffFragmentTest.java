package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.net2.PrefsHelper;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScreenFixture;

/** The drop-off screen: opened for input, the editor with the route hint from the settings; as a list, the pick-up from the order's braces and confirm held until the drop-off is filled. */
@RunWith(RobolectricTestRunner.class)
public class DropoffFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private View open(boolean inputView) throws Exception {
        DropoffFragment screen = DropoffFragment.newInstance(inputView);
        fixture.main(screen);
        return screen.requireView();
    }

    @Test
    public void inputModeOpensTheEditorAndTheListHoldsConfirmUntilTheDropOffIsFilled() throws Exception {
        GlobalState.lastPayload = "新單 {台北車站} 請接";
        PrefsHelper.writeString(fixture.manager(), PrefsHelper.dphVarsPrefs, "fixRouteMsg", "走高速較快");
        View view = open(true);
        assertEquals("編輯導航地址與背娃", ((TextView) view.findViewById(R.id.dph_choose_addr_hint)).getText().toString());
        assertEquals("走高速較快", ((TextView) view.findViewById(R.id.route_suggest_msg)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.route_btn_no_thanks).getVisibility());

        view = open(false);
        ViewGroup stops = view.findViewById(R.id.stop_container);
        assertEquals(2, stops.getChildCount());
        assertEquals("台北車站", ((TextView) stops.getChildAt(0).findViewById(R.id.stop_title_view)).getText().toString());
        assertEquals("點擊新增下車地", ((TextView) stops.getChildAt(1).findViewById(R.id.stop_title_view)).getText().toString());
        assertEquals("確認下車地", ((TextView) view.findViewById(R.id.dph_confirm_btn)).getText().toString());
        assertFalse(view.findViewById(R.id.dph_confirm_btn).isEnabled());
        assertEquals(View.GONE, view.findViewById(R.id.route_btn_no_thanks).getVisibility());
    }
}
