package app.binding;

import static org.junit.Assert.assertSame;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;



import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource pipeline: a binding inflates its pinned numeric layout under the app theme and finds its views. */
@RunWith(RobolectricTestRunner.class)
public class LinearTwoTextBindingTest {

    @Test
    public void inflatesPinnedLayoutAndBindsItsViews() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        FrameLayout parent = new FrameLayout(context);
        LinearTwoTextBinding binding = LinearTwoTextBinding.inflate(LayoutInflater.from(context), parent, true);

        assertSame(binding.getRoot(), parent.getChildAt(0));
        assertSame(binding.primaryText, binding.getRoot().findViewById(R.id.primary_text));
        assertSame(binding.secondaryText, binding.getRoot().findViewById(R.id.secondary_text));
    }
}
