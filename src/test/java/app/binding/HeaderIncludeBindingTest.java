package app.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A screen binding inflates its pinned layout and binds the header bar it includes. */
@RunWith(RobolectricTestRunner.class)
public class HeaderIncludeBindingTest {

    private final LayoutInflater inflater = LayoutInflater.from(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    @Test
    public void bindsTheIncludedHeaderApartFromTheScreensOwnTitle() {
        ButtonRowBinding2 binding = ButtonRowBinding2.inflate(inflater, new FrameLayout(inflater.getContext()), false);

        View header = binding.getRoot().findViewById(R.id.header);
        assertSame(header, binding.includedBar.getRoot());
        assertSame(binding.includedBar.titleText, header.findViewById(R.id.header_title));
        assertSame(binding.titleText, binding.getRoot().findViewById(R.id.button_row2_title_text));
        binding.includedBar.titleText.setText("付款");
        assertEquals("", binding.titleText.getText().toString());
    }

    @Test
    public void aViewMissingInsideTheHeaderIsReportedByName() {
        View root = inflater.inflate(R.layout.button_row2, null, false);
        ViewGroup header = root.findViewById(R.id.header);
        header.removeView(header.findViewById(R.id.header_action));
        try {
            ButtonRowBinding2.bind(root);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.zalsalix.onedrv.onedrive:id/header_action", e.getMessage());
        }
    }
}
