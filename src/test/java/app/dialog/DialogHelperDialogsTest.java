package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialogs built on DialogHelper's shared layout, shown and clicked as their callers do. */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperDialogsTest {
    private Activity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static TextView button(Dialog dialog, int rowId, int index) {
        // Buttons and dividers alternate, so button n is child 2n.
        return (TextView) ((LinearLayout) dialog.findViewById(rowId)).getChildAt(index * 2);
    }

    @Test
    public void confirmCancelRunsOnlyTheTappedActionAfterDismissing() {
        boolean[] confirmed = {false};
        boolean[] cancelled = {false};
        Dialog dialog = MessageDialogs.showConfirmCancel(activity, "下班", "確定要下班嗎?",
                () -> confirmed[0] = true, () -> cancelled[0] = true);
        dialog.show();
        assertEquals("確定要下班嗎?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        TextView confirm = button(dialog, R.id.vertical_actions, 0);
        assertEquals("確認", confirm.getText().toString());
        confirm.performClick();
        assertTrue(confirmed[0]);
        assertFalse(cancelled[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyMessageHidesTheMessageView() {
        Dialog dialog = MessageDialogs.showMessage(activity, "完成", "");
        assertEquals(View.GONE, dialog.findViewById(R.id.message).getVisibility());
        assertEquals(1, ((LinearLayout) dialog.findViewById(R.id.vertical_actions)).getChildCount());
    }

    @Test
    public void buttonDialogStacksFromTheThirdButton() {
        ButtonDialog dialog = new ButtonDialog(activity);
        dialog.setTitle("選單");
        LinearLayout row = dialog.getDialog().findViewById(R.id.button_layout);
        View[] clicked = {null};
        for (String label : new String[] {"一", "二"}) {
            dialog.addButton(ButtonDialog.createTextView(activity, label, "#007AFF"), (d, v) -> clicked[0] = v);
        }
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        dialog.addButton(ButtonDialog.createTextView(activity, "三", "#007AFF"), (d, v) -> clicked[0] = v);
        assertEquals(LinearLayout.VERTICAL, row.getOrientation());
        assertEquals(3, row.getChildCount());

        dialog.getDialog().show();
        row.getChildAt(2).performClick();
        assertEquals(row.getChildAt(2), clicked[0]);
        dialog.getDialog().findViewById(R.id.action_close).performClick();
        assertFalse(dialog.getDialog().isShowing());
    }

    @Test
    public void theSharedLayoutShowsOnlyTheTextsADialogFills() {
        // ShiftDialog's title and buttons: the other dialogs' empty title and text views take no
        // room above the buttons.
        ButtonDialog dialog = new ButtonDialog(activity);
        dialog.setTitle("插班卡數: 2");
        dialog.addContent(ButtonDialog.createTextView(activity, "退班", "#FF9800"));
        dialog.getDialog().show();
        LinearLayout card = dialog.getDialog().findViewById(R.id.ll5);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                shown.add(((TextView) child).getText().toString());
            }
        }
        assertEquals(Collections.singletonList("插班卡數: 2"), shown);
        Dialog error = ErrorDialog.create(activity, "503", "連線逾時");
        assertEquals(View.VISIBLE, error.findViewById(R.id.common_body).getVisibility());
    }

    @Test
    public void countdownClosesItselfWhenTheIntervalRunsOut() throws InterruptedException {
        Dialog dialog = CountdownDialog.show(activity, "提醒", "即將開始", "好", 1);
        TextView ok = button(dialog, R.id.common_buttons, 0);
        assertEquals("好(1)", ok.getText().toString());

        // The countdown reads the wall clock, so real time has to pass.
        long end = System.currentTimeMillis() + 3000;
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void errorDialogShowsTheCodeAndOnlyItsButtonCloses() {
        Dialog dialog = ErrorDialog.create(activity, "503", "連線逾時");
        dialog.show();
        assertEquals("連線逾時 (錯誤代碼:503)", ((TextView) dialog.findViewById(R.id.common_body)).getText().toString());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        button(dialog, R.id.common_buttons, 0).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mapsErrorSettingsButtonOpensTheAppSettings() {
        Dialog dialog = MapsErrorDialog.create(activity);
        dialog.show();
        button(dialog, R.id.button_layout, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, started.getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void previewShowsTheBitmapAndTheCloseImageDismisses() {
        PreviewDialog preview = new PreviewDialog(activity);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        preview.setImage(bitmap);
        preview.show();
        Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertSame(bitmap, ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.preview_image)).getDrawable()).getBitmap());
        shown.findViewById(R.id.preview_close).performClick();
        assertFalse(shown.isShowing());
    }

    @Test
    public void imagePagerShowsOnePageWithoutDotsAndTheCloseButtonDismisses() {
        Dialog dialog = ImagePagerDialog.createDialog(activity, "https://img.example/a.png");
        dialog.show();
        androidx.viewpager2.widget.ViewPager2 pager = dialog.findViewById(R.id.viewPager);
        assertEquals(1, pager.getAdapter().getItemCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.indicator).getVisibility());
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
    }
}
