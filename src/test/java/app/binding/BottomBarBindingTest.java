package app.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens with a bottom bar: tabs from the layout reach the screen's listeners; the help panel binds its header. */
@RunWith(RobolectricTestRunner.class)
public class BottomBarBindingTest {

    private final LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    @Test
    public void tappingTabsReachesSelectAndReselectListeners() {
        BottomBarBinding binding = BottomBarBinding.inflate(inflater);
        List<String> calls = new ArrayList<>();
        binding.bottomBar.setOnTabSelectListener(id -> calls.add("select " + id));
        binding.bottomBar.setOnTabReselectListener(id -> calls.add("reselect " + id));

        binding.bottomBar.findViewById(R.id.tab_portal).performClick();
        binding.bottomBar.findViewById(R.id.tab_portal).performClick();

        assertEquals(List.of("select " + R.id.tab_portal, "reselect " + R.id.tab_portal), calls);
        assertSame(binding.getRoot(), binding.innerLayout);
        assertSame(binding.contentFrame, binding.getRoot().findViewById(R.id.container).getParent());
    }

    @Test
    public void webBarBindsTheHelpPanelsHeaderAndWebView() {
        WebBottomBarBinding binding = WebBottomBarBinding.inflate(inflater, new FrameLayout(inflater.getContext()), false);

        assertSame(binding.actions.getRoot(), binding.toolbar.findViewById(R.id.webActions));
        assertSame(binding.toolbar, binding.webView.getParent());
        assertEquals(View.GONE, binding.toolbar.getVisibility());
        assertEquals(R.id.tab_home, binding.bottomBar.getCurrentTabId());
    }

    @Test
    public void photoPreviewBindsItsPinnedNumericIds() {
        PhotoLoadingBinding binding = PhotoLoadingBinding.inflate(inflater, new FrameLayout(inflater.getContext()), false);

        assertSame(binding.photoView, binding.getRoot().findViewById(R.id.photo_loading_photo_view));
        assertSame(binding.loadingIndicator, binding.getRoot().findViewById(R.id.loading_button_loading_indicator));
    }
}
