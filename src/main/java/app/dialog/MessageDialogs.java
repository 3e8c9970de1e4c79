/*
 * Builds small message dialogs from the dialog that createDialog returns: a title, a message and
 * one or two buttons in a row. The convenience overloads fill in fixed labels or a null listener
 * and end in showDialog. showDialog styles the texts, creates the button views and binds each
 * button to dismiss the dialog and then run its optional listener. showDialog itself never calls
 * show(); callers such as the adapter in TripInfoDialogs call show() on the result.
 */
package app.dialog;

import com.zalsalix.onedrv.onedrive.R;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class MessageDialogs extends DialogHelper {

    public static Dialog showMessage(Context context, String title, String message) {
        // Single button with a fixed label and no listener, so tapping it only dismisses.
        return showMessageWithLabel(context, title, message, "完成");
    }

    public static Dialog showMessageWithAction(Context context, String title, String message, OnActionListener action) {
        // Same fixed label as showMessage, but the listener runs after the dismiss.
        return showMessageWithButton(context, title, message, "完成", action);
    }

    public static Dialog showConfirmCancel(Context context, String title, String message, OnActionListener onConfirm, OnActionListener onCancel) {
        // The confirm listener is bound to the first action view and the cancel listener to the
        // second.
        return showDialog(context, title, message, "確認", onConfirm, "取消", onCancel);
    }

    public static Dialog showMessageWithLabel(Context context, String title, String message, String label) {
        return showMessageWithButton(context, title, message, label, null);
    }

    public static Dialog showMessageWithButton(Context context, String title, String message, String label, OnActionListener listener) {
        // A null cancelLabel is what makes showDialog create just one button.
        return showDialog(context, title, message, label, listener, null, null);
    }

    /**
     * Adds text (such as the driver's score) on a new line under the message of a dialog built
     * here, while it is showing.
     */
    public static void showMessageWithButton(Context context, Dialog dialog, CharSequence text) {
        // Looks the message view up by id, so the dialog must come from this layout. If bindTexts
        // hid that view for an empty message, the appended text stays hidden too.
        TextView messageText = dialog.findViewById(R.id.message);
        messageText.append("\n");
        messageText.append(text);
    }

    public static Dialog showDialog(Context context, String title, String message, String label, final OnActionListener confirmAction, String cancelLabel, final OnActionListener cancelAction) {

        final Dialog dialog = createDialog(context);

        final TextView titleText = dialog.findViewById(R.id.title);
        final TextView messageText = dialog.findViewById(R.id.message);
        LinearLayout actionsContainer = dialog.findViewById(R.id.vertical_actions);

        // The buttons share one row, so the container is switched to horizontal before the button
        // views are created with that orientation.
        setLayoutOrientation(actionsContainer, LinearLayout.HORIZONTAL);

        ArrayList<TextView> actions = new ArrayList<TextView>();
        // Example: a non-null cancelLabel gives 2 views and null gives 1; the bindings below read
        // index 1 only in the first case.
        int actionCount = (cancelLabel != null) ? 2 : 1;
        // Later code reads actions by index, so this call must fill the list with actionCount
        // views.
        addTextViews(context, actions, actionCount, actionsContainer.getOrientation());
        addViewsWithDividers(context, actionsContainer, actions, actionsContainer.getOrientation());

        actionsContainer.setGravity(Gravity.CENTER);

        // message must be non-null, since bindTexts calls equals on it.
        bindTexts(titleText, title, messageText, message);

        bindActionButton(dialog, actions.get(0), label, confirmAction);

        if (actionCount == 2) {
            bindPositiveButton(dialog, actions.get(1), cancelLabel, cancelAction);
        }

        return dialog;
    }

    private static void bindActionButton(final Dialog dialog, TextView actionButton, String label, final OnActionListener action) {
        actionButton.setText(label);
        actionButton.setTextColor(Color.parseColor(blueColor));
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener runs with the dialog already closed; a null
                // listener makes the button a plain close.
                dialog.dismiss();
                if (action != null) {
                    action.onAction();
                }
            }
        });
    }

    /**
     * Used for the second, cancel-side button, which is styled and wired the same way as the
     * first.
     */
    private static void bindPositiveButton(final Dialog dialog, TextView button, String label, final OnActionListener action) {
        button.setText(label);
        button.setTextColor(Color.parseColor(blueColor));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (action != null) {
                    action.onAction();
                }
            }
        });
    }

    private static void bindTexts(TextView titleText, String title, TextView messageText, String message) {
        titleText.setText(title);
        titleText.setTextColor(Color.parseColor(blackColor));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);

        // An empty message hides the view and skips its colour and size, leaving only the title
        // above the buttons.
        if (message.equals("")) {
            messageText.setVisibility(View.GONE);
            return;
        }
        messageText.setText(message);
        messageText.setTextColor(Color.parseColor(blackColor));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    }
}
