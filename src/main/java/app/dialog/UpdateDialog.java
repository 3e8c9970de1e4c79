/*
 * Builds, without showing, an app update prompt whose shape depends on messageType. "2" means a
 * forced update with a single download button; anything else means a suggested update with
 * download and cancel buttons. The download button calls ApkUpdater.start and leaves the dialog
 * open. Its label depends on GlobalState.nameFilter.
 */
package app.dialog;

import app.state.GlobalState;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import app.net2.ApkUpdater;

public abstract
class UpdateDialog extends DialogHelper {
    private static boolean isForced(String messageType) {
        // The constant comes first, so a null messageType counts as not forced instead of
        // throwing.
        return "2".equals(messageType);
    }

    private static String labelFor(boolean isForced) {
        return isForced ? "強制更新" : "建議更新";
    }

    /**
     * Only the label depends on whether nameFilter equals "[market]"; the click always calls
     * ApkUpdater.start.
     */
    private static String getActionLabel() {
        return "[market]".equals(GlobalState.nameFilter) ? "前往商店" : "點擊下載";
    }

    private static void setCancelButton(Dialog dialog,
                                        TextView cancelButton) {
        setTextWithColor(cancelButton, "取消", redColor);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private static void setTitles(TextView title,
                                  String titleContent,
                                  TextView body,
                                  String bodyContent) {
        title.setText(titleContent);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTextColor(Color.parseColor("#000000"));

        body.setText(bodyContent);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        body.setTextColor(Color.parseColor("#000000"));
    }

    private static void setActionButton(Activity activity, TextView actionButton) {
        setTextWithColor(actionButton, getActionLabel(), blueColor);
        // The click does not dismiss, so a forced-update dialog stays on screen after the update
        // is started.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApkUpdater.start(activity);
            }
        });
    }

    public static Dialog create(Activity activity, String messageType, String bodyContent) {
        boolean hasForceUpdate = isForced(messageType);

        Dialog dialog = createDialog(activity);

        TextView title = dialog.findViewById(R.id.common_title);
        TextView body = dialog.findViewById(R.id.common_body);
        LinearLayout buttonsLayout = dialog.findViewById(R.id.common_buttons);

        setLayoutOrientation(buttonsLayout, LinearLayout.HORIZONTAL);
        ArrayList<TextView> buttons = new ArrayList<>();
        // One button for a forced update and two otherwise. The index use below must match,
        // because buttons.get(1) exists only in the two-button case.
        addTextViews(activity, buttons, hasForceUpdate ? 1 : 2, buttonsLayout.getOrientation());
        addViewsWithDividers(activity, buttonsLayout, buttons, buttonsLayout.getOrientation());

        buttonsLayout.setGravity(Gravity.CENTER);

        setTitles(title, labelFor(hasForceUpdate), body, bodyContent);

        // A forced update offers no cancel button
        if (hasForceUpdate) {
            setActionButton(activity, buttons.get(0));
        } else {
            setActionButton(activity, buttons.get(0));
            setCancelButton(dialog, buttons.get(1));

            enableBackKeyDismiss(dialog);
        }

        // Applied on both paths. Only the suggested-update form also had enableBackKeyDismiss set
        // up above.
        dialog.setCancelable(false);

        return dialog;
    }
}
