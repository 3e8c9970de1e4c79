package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.binding.ButtonPanelBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ending the fare offset: "keep" closes the dialog, "confirm" runs the listener. */
@RunWith(RobolectricTestRunner.class)
public class CancelDiscountDialogTest {
    @Test
    public void keepClosesAndConfirmRunsTheListener() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        boolean[] confirmed = {false};
        CancelDiscountDialog dialog = new CancelDiscountDialog();
        dialog.setCancelListener(() -> confirmed[0] = true);
        dialog.show(activity.getSupportFragmentManager(), "cancel");
        shadowOf(Looper.getMainLooper()).idle();

        ButtonPanelBinding binding = ButtonPanelBinding.bind(dialog.getView());
        assertEquals("解除折抵", binding.detailText.getText().toString());
        LinearLayout row = binding.contentLayout;
        TextView keep = (TextView) row.getChildAt(row.getChildCount() - 2);
        TextView confirm = (TextView) row.getChildAt(row.getChildCount() - 1);
        assertEquals("不解除了", keep.getText().toString());
        assertEquals("確認解除折抵", confirm.getText().toString());

        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("cancel"));

        keep.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("cancel"));
    }
}
