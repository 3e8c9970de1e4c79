/*
 * Builds, without showing, a non-cancelable alert with a red title, no body and a single button in
 * a vertical row. Tapping the button tells the given DphTaskManager to clear the urgent message
 * and then closes the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.ArrayList;

public abstract
class UrgentMessageDialog extends DialogHelper {

    private static void setViewButton(Dialog dialog,
                                      TextView checkButton,
                                      DphTaskManager taskManager) {
        checkButton.setText("馬上查看");
        checkButton.setTextColor(Color.parseColor(blueColor));
        checkButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // taskManager must be non-null. Because the message is cleared before dismiss,
        // clearUrgentMessage runs while the dialog is still showing.
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call DphTaskManager's clearUrgentMessage()
                taskManager.clearUrgentMessage();
                dialog.dismiss();
            }
        });
    }

    private static void setTitle(TextView title,
                                 String titleContent,
                                 TextView body) {
        title.setText(titleContent);
        title.setTextColor(Color.parseColor(redColor));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        // The body view is hidden with GONE, so the title and button sit directly together.
        body.setVisibility(View.GONE);
    }

    public static Dialog create(Activity activity, DphTaskManager taskManager) {
        Dialog dialog = createDialog(activity);

        TextView title = dialog.findViewById(R.id.common_title);
        TextView body = dialog.findViewById(R.id.common_body);
        LinearLayout buttonsLayout = dialog.findViewById(R.id.common_buttons);

        setLayoutOrientation(buttonsLayout, LinearLayout.VERTICAL);
        ArrayList<TextView> buttons = new ArrayList<>();
        addTextViews(activity, buttons, 1, buttonsLayout.getOrientation());
        addViewsWithDividers(activity, buttonsLayout, buttons, buttonsLayout.getOrientation());

        buttonsLayout.setGravity(Gravity.CENTER);

        setTitle(title, "你有緊急訊息!", body);
        setViewButton(dialog, buttons.get(0), taskManager);

        // Because it is not cancelable, back presses and outside taps do not close it, leaving the
        // view button as the way out here.
        dialog.setCancelable(false);

        return dialog;
    }
}
