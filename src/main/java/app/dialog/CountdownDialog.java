/*
 * Shows a one-button dialog whose button label counts down the seconds left, and the dialog closes
 * itself when the time runs out. showCountdown fixes an end time and builds the shared layout
 * through the DialogHelper helpers. It then posts a Runnable on the main looper that re-posts
 * itself every 100 ms, updating the label from the wall clock until the dialog is gone or the end
 * time passes. Unlike the other factories here, it calls show itself before returning the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public abstract class CountdownDialog extends DialogHelper {
    private static void setHeader(TextView header, String title, TextView message, String text) {
        header.setText(title);
        header.setTextColor(Color.parseColor(blackColor));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // The text must be non-null, because equals is called on it. An empty string hides the
        // message view entirely.
        if (text.equals("")) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(text);
            message.setTextColor(Color.parseColor(blackColor));
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    private static void setConfirmButton(Dialog dialog, TextView button, String buttonText, Callback itemCallback) {
        button.setText(buttonText);
        button.setTextColor(Color.parseColor(blueColor));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // A tap only dismisses. The pending countdown tick then finds the dialog not showing and
        // stops re-posting.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public static Dialog show(Context context, String title, String text, String buttonText, int interval) {
        return showCountdown(context, title, text, buttonText, interval, null);
    }

    public static Dialog showCountdown(Context context, String title, String text, String buttonText, int interval, Callback itemCallback) {
        // interval is in seconds. For example, 5 gives an end time 5,000 ms after now, and the
        // label starts as buttonText followed by (5).
        final long endTime = System.currentTimeMillis() + interval * 1000;

        Dialog dialog = createDialog(context);

        TextView header = dialog.findViewById(R.id.common_title);
        TextView message = dialog.findViewById(R.id.common_body);
        LinearLayout buttonsLayout = dialog.findViewById(R.id.common_buttons);

        setLayoutOrientation(buttonsLayout, LinearLayout.HORIZONTAL);
        final ArrayList<TextView> buttons = new ArrayList<>();
        addTextViews(context, buttons, 1, buttonsLayout.getOrientation());
        addViewsWithDividers(context, buttonsLayout, buttons, buttonsLayout.getOrientation());

        buttonsLayout.setGravity(Gravity.CENTER);

        setHeader(header, title, message, text);

        setConfirmButton(dialog, buttons.get(0), buttonText + "(" + interval + ")", itemCallback);

        // Counts the button label down and closes the dialog once the time is up
        final Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ends the loop once the dialog was closed, by the button or elsewhere, so no
                // further ticks are posted.
                if (!dialog.isShowing()) {
                    return;
                }

                long currentTime = System.currentTimeMillis();
                long remaining = endTime - currentTime;

                if (remaining > 0) {
                    // Integer division truncates. With 4,950 ms left the label reads 4, and with
                    // 999 ms left it reads 0 until a later tick finds remaining at or below zero.
                    buttons.get(0).setText(buttonText + " (" + remaining / 1000 + ")");

                    // Each tick reads the clock rather than counting ticks, so the shown number
                    // stays right even when a post runs late.
                    handler.postDelayed(this, 100);
                } else {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, 100);

        dialog.show();

        return dialog;
    }

    public interface Callback {
    }
}
