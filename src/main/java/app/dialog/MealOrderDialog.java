/*
 * Builds, without showing, a two-button meal order prompt with a fixed title and menu text. The
 * first button reports the press to the given DphTaskManager and closes the dialog; the second
 * only closes it. setCancelable is never called, so the dialog keeps the default cancelable
 * behavior.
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
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import java.util.ArrayList;

public abstract
class MealOrderDialog extends DialogHelper {
    public static Dialog create(Context context, DphTaskManager taskManager) {
        Dialog dialog = createDialog(context);

        TextView title = dialog.findViewById(R.id.common_title);
        TextView body = dialog.findViewById(R.id.common_body);
        LinearLayout buttonsLayout = dialog.findViewById(R.id.common_buttons);

        setLayoutOrientation(buttonsLayout, LinearLayout.HORIZONTAL);
        ArrayList<TextView> buttons = new ArrayList<>();
        // Two views are created, so get(0) and get(1) below exist. The first becomes the order
        // button and the second the cancel button.
        addTextViews(context, buttons, 2, buttonsLayout.getOrientation());
        addViewsWithDividers(context, buttonsLayout, buttons, buttonsLayout.getOrientation());

        buttonsLayout.setGravity(Gravity.CENTER);

        setTitles(title, "995定食", body, "今日菜單： 雞腿定食");

        setOrderButton(dialog, buttons.get(0), taskManager);
        setCancelButton(dialog, buttons.get(1));

        return dialog;
    }

    private static void setCancelButton(Dialog dialog, TextView cancelButton) {
        cancelButton.setText("取消");
        cancelButton.setTextColor(Color.parseColor(redColor));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private static void setTitles(TextView title, String titleContent,  TextView body, String bodyContent) {
        title.setText(titleContent);
        title.setTextColor(Color.parseColor(blackColor));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        body.setText(bodyContent);
        body.setTextColor(Color.parseColor(blackColor));
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    /**
     * taskManager must be non-null, since the click handler calls it without a check. It is called
     * before dismiss, so the dialog is still showing while onMealOrderPressed runs.
     */
    private static void setOrderButton(Dialog dialog, TextView buttonOK, DphTaskManager taskManager) {
        buttonOK.setText("訂餐");
        buttonOK.setTextColor(Color.parseColor(blueColor));
        buttonOK.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call DphTaskManager's onMealOrderPressed()
                taskManager.onMealOrderPressed();
                dialog.dismiss();
            }
        });
    }
}
