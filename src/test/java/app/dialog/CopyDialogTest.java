package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.zalsalix.onedrv.onedrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CopyDialogTest {

    @Test
    public void copyButtonsCopyTheirTextAndActionRunsAfterDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] ran = {false};
        Dialog dialog = CopyDialog.createActionDialog(activity, "車號 ABC-123", "台北市信義路", "導航", () -> ran[0] = true);
        dialog.show();

        dialog.findViewById(R.id.btn1).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("台北市信義路", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("複製成功", ShadowToast.getTextOfLatestToast());

        View action = dialog.findViewById(R.id.btn_11);
        assertEquals(View.VISIBLE, action.getVisibility());
        action.performClick();
        assertTrue(ran[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyActionLabelLeavesTheActionButtonHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = CopyDialog.createActionDialog(activity, "t", "c", "", null);
        dialog.show();

        assertEquals(View.GONE, dialog.findViewById(R.id.btn_11).getVisibility());
        dialog.findViewById(R.id.btn5).performClick();
        assertFalse(dialog.isShowing());
    }
}
