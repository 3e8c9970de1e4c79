package app.shift.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.binding.LinearFlexCornerBinding;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ScreenFixture;

/** The zone map: its tabs, and the queue button refused while the service is off, pressing dispatch when on. */
@RunWith(RobolectricTestRunner.class)
public class ZoneMapFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void theQueueButtonIsRefusedWhileTheServiceIsOffAndDispatchesWhenOn() throws Exception {
        ZoneMapFragment screen = new ZoneMapFragment();
        fixture.main(screen);
        assertEquals("車輛清單", ((TextView) screen.requireView().findViewById(R.id.queueTab)).getText().toString());
        LinearFlexCornerBinding bar = LinearFlexCornerBinding.bind(screen.requireView().findViewById(R.id.linearLayout6));

        GlobalState.dutyStatus = 1;
        bar.iconImage.performClick();
        assertEquals("請於首頁啟動服務，才可進退班",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertTrue(bar.iconImage.isEnabled());

        GlobalState.dutyStatus = 0;
        GlobalState.fareType = 0;
        bar.iconImage.performClick();
        assertFalse(bar.iconImage.isEnabled());
    }
}
