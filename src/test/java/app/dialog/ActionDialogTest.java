package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.binding.ButtonPanelBinding;
import app.dph.ZListDialogData;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActionDialogTest {

    @Test
    public void tappedButtonDismissesThenRunsItsAction() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        boolean[] ran = {false, false};
        ActionDialog dialog = new ActionDialog("確認", "", "取消", () -> ran[0] = true, "確定", () -> ran[1] = true);
        dialog.show(activity.getSupportFragmentManager(), "action");
        shadowOf(Looper.getMainLooper()).idle();

        ButtonPanelBinding binding = ButtonPanelBinding.bind(dialog.getView());
        assertEquals("確認", binding.detailText.getText().toString());
        assertEquals(View.GONE, binding.subtitleText.getVisibility());
        LinearLayout row = binding.contentLayout;
        TextView second = (TextView) row.getChildAt(row.getChildCount() - 1);
        assertEquals("確定", second.getText().toString());

        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[1]);
        assertFalse(ran[0]);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("action"));
    }

    @Test
    public void aRecreatedScreenBringsBackAClosableDialogAndClosesTheAlarm() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new ActionDialog("提示", "內容", "確認", null).show(screen.get().getSupportFragmentManager(), "action");
        new AlarmDialog(new ZListDialogData("f", 1, "訊息", "前往", 30, "", new JSONObject())).show(screen.get().getSupportFragmentManager(), "zList");
        shadowOf(Looper.getMainLooper()).idle();

        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("zList"));
        ActionDialog restored = (ActionDialog) screen.get().getSupportFragmentManager().findFragmentByTag("action");
        TextView close = (TextView) ButtonPanelBinding.bind(restored.getView()).contentLayout.getChildAt(0);
        assertEquals("關閉", close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("action"));
    }
}
