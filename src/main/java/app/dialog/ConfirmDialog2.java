/*
 * Builds, without showing, a two-button confirmation dialog on the shared layout that createDialog
 * supplies. It looks up the title, body and button row, then fills the row with two text views and
 * dividers through the DialogHelper helpers. It styles the title and body, then wires each button
 * to dismiss the dialog and run its own listener. The caller must call show on the returned
 * dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public abstract class ConfirmDialog2 extends DialogHelper {
    public static Dialog create(Context context, String title, String message,
                                String button1Text, OnActionListener button1Action,
                                String button2Text, OnActionListener button2Action) {

        Dialog dialog = createDialog(context);

        TextView titleView = dialog.findViewById(R.id.common_title);
        TextView bodyView = dialog.findViewById(R.id.common_body);
        LinearLayout buttonsLayout = dialog.findViewById(R.id.common_buttons);

        setLayoutOrientation(buttonsLayout, LinearLayout.HORIZONTAL);
        ArrayList<TextView> buttons = new ArrayList<>();
        // Exactly two views are created here, so get(0) and get(1) below are valid; button 1 text
        // and action go on the first view and button 2 on the second.
        addTextViews(context, buttons, 2, buttonsLayout.getOrientation());
        addViewsWithDividers(context, buttonsLayout, buttons, buttonsLayout.getOrientation());

        buttonsLayout.setGravity(Gravity.CENTER);

        setTitles(titleView, title, bodyView, message);

        setButton(dialog, buttons.get(0), button1Text, button1Action);
        setButton(dialog, buttons.get(1), button2Text, button2Action);

        return dialog;
    }

    private static void setButton(Dialog dialog,
                                  TextView view,
                                  String text,
                                  OnActionListener listener) {
        view.setText(text);
        view.setTextColor(Color.parseColor(blueColor));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Dismiss comes first, so the listener runs after the dialog has been asked to close. A
        // null listener makes the button a plain close button.
        view.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onAction();
            }
        });
    }

    private static void setTitles(TextView title,
                                  String titleContent,
                                  TextView body,
                                  String bodyContent) {
        title.setText(titleContent);
        title.setTextColor(Color.parseColor(blackColor));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        // The message must be non-null, because equals is called on it. An empty message hides the
        // body with GONE so it takes no space; any other text is shown at 16 sp under the 24 sp
        // title.
        if (bodyContent.equals("")) {
            body.setVisibility(View.GONE);
        } else {
            body.setText(bodyContent);
            body.setTextColor(Color.parseColor(blackColor));
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }
}
