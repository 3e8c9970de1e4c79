package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScreenFixture;

/** The drop-off address list: the pick-up from the last order's braces, an empty drop-off row that opens the editor and back returns, confirm held back until filled. */
@RunWith(RobolectricTestRunner.class)
public class AddressInputFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    private static String row(ViewGroup stops, int i) {
        return ((TextView) stops.getChildAt(i).findViewById(R.id.address_input_item_text)).getText().toString();
    }

    @Test
    public void thePickUpComesFromTheOrderAndTheEmptyDropOffOpensTheEditor() throws Exception {
        GlobalState.lastPayload = "新單 {台北車站} 請接";
        AddressInputFragment screen = new AddressInputFragment();
        Bundle args = new Bundle();
        args.putBoolean("inputView", false);
        screen.setArguments(args);
        fixture.main(screen);
        View view = screen.requireView();
        ViewGroup stops = view.findViewById(R.id.stopsContainer);

        assertEquals(2, stops.getChildCount());
        assertEquals("台北車站", row(stops, 0));
        assertEquals("點擊新增下車地", row(stops, 1));
        assertFalse(view.findViewById(R.id.confirmView).isEnabled());

        stops.getChildAt(1).findViewById(R.id.address_input_item_text).performClick();
        assertEquals("編輯導航地址與背娃", ((TextView) view.findViewById(R.id.editTitle)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_back).getVisibility());

        view.findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.findViewById(R.id.editTitle));
        assertEquals(stops, view.findViewById(R.id.stopsContainer));
    }
}
