package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.R;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.MainLoop;
import testsupport.ScreenFixture;

/** The voucher's photos as its 查看 link opens them: one cell per URL of the "array" argument, three to a row; the title goes back. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGridFragmentTest {
    @Rule
    public final ScreenFixture fixture = new ScreenFixture();

    @Test
    public void eachUrlGetsACellThreeToARowAndTheTitleGoesBack() throws Exception {
        PhotoGridFragment screen = new PhotoGridFragment();
        Bundle args = new Bundle();
        args.putString("array", new JSONArray().put(fixture.backend().url("/a.jpg")).put(fixture.backend().url("/b.jpg"))
                .put(fixture.backend().url("/c.jpg")).put(fixture.backend().url("/d.jpg")).toString());
        screen.setArguments(args);
        fixture.main(screen);
        RecyclerView grid = screen.requireView().findViewById(R.id.recyclerView);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        View title = screen.requireView().findViewById(R.id.action_button);
        title.performClick();
        assertTrue(MainLoop.until(() -> !screen.isAdded()));
    }
}
