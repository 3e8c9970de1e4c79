/*
 * Builds a cancelable dialog that gives a fixed trip-change notice, with a styled title, a centred
 * message of up to three lines and one dismiss button. Its views are looked up by id in the dialog
 * from createDialog. The single button view is created in the vertical action bar and only closes
 * the dialog, and this method does not call show().
 */
package app.dialog;

import com.zalsalix.onedrv.onedrive.R;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class TripChangedDialogs extends DialogHelper {

    public static Dialog createChangedDialog(Activity activity) {
        final Dialog dialog = createDialog(activity);

        final TextView titleText = dialog.findViewById(R.id.title);
        final TextView messageText = dialog.findViewById(R.id.message);
        final LinearLayout actionBar = dialog.findViewById(R.id.vertical_actions);

        bindTitle(titleText);
        // bindMessage forces the message visible, so the text shows whatever visibility the layout
        // starts with.
        bindMessage(messageText);

        setLayoutOrientation(actionBar, LinearLayout.VERTICAL);

        final ArrayList<TextView> buttons = new ArrayList<TextView>();
        // One action view is created, and buttons.get(0) below relies on it.
        addTextViews(activity, buttons, 1, actionBar.getOrientation());
        addViewsWithDividers(activity, actionBar, buttons, actionBar.getOrientation());

        actionBar.setGravity(Gravity.CENTER);

        bindDismissButton(dialog, buttons.get(0));

        // Cancelable, so the back key can close it as well as the button.
        dialog.setCancelable(true);
        return dialog;
    }

    private static void bindDismissButton(final Dialog dialog, TextView dismissButton) {
        dismissButton.setText("知道了");
        dismissButton.setTextColor(Color.parseColor(blueColor));
        dismissButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private static void bindMessage(TextView messageText) {
        messageText.setText("客人已更改目的地，請查看行程");
        messageText.setVisibility(View.VISIBLE);
        // Text beyond three lines is cut off.
        messageText.setMaxLines(3);
        messageText.setTextColor(Color.parseColor(blackColor));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        messageText.setGravity(Gravity.CENTER);
    }

    private static void bindTitle(TextView titleText) {
        titleText.setText("行程更動");
        titleText.setTextColor(Color.parseColor(blueColor));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
    }
}
