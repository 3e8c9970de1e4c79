package reserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.LocalBackend;
import testsupport.MainLoop;
import testsupport.ScreenHost;

/** The voucher's photos as its 查看 link opens them: one cell per URL of the "array" argument, three to a row; the title goes back. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGridFragmentTest {
    @Rule
    public final LocalBackend backend = new LocalBackend();

    private DphTaskManager manager;
    private MainActivity main;

    @After
    public void stop() {
        ScreenHost.close(manager, main);
    }

    @Test
    public void eachUrlGetsACellThreeToARowAndTheTitleGoesBack() throws Exception {
        manager = ScreenHost.bindTaskManager();
        PhotoGridFragment screen = new PhotoGridFragment();
        Bundle args = new Bundle();
        args.putString("array", new JSONArray().put(backend.url("/a.jpg")).put(backend.url("/b.jpg"))
                .put(backend.url("/c.jpg")).put(backend.url("/d.jpg")).toString());
        screen.setArguments(args);
        main = ScreenHost.main(manager, screen);
        RecyclerView grid = screen.requireView().findViewById(R.id.recyclerView);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        View title = screen.requireView().findViewById(R.id.action_button);
        title.performClick();
        assertTrue(MainLoop.until(() -> !screen.isAdded()));
    }
}
