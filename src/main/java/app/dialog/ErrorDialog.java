/*
 * Builds, without showing, a non-cancelable error dialog. It has a fixed title, the given message
 * with its error code appended, and one acknowledge button that only dismisses the dialog.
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

import java.util.ArrayList;

public abstract
class ErrorDialog extends DialogHelper {

    private static void setOkButton(Dialog dialog,
                                    TextView okButton) {
        setTextWithColor(okButton, "知道了", blueColor);
        okButton.setOnClickListener(new View.OnClickListener() {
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

    public static Dialog create(Activity activity, String messageType, String bodyContent) {
        Dialog dialog = createDialog(activity);

        TextView title = dialog.findViewById(R.id.common_title);
        TextView body = dialog.findViewById(R.id.common_body);
        LinearLayout buttonsLayout = dialog.findViewById(R.id.common_buttons);

        setLayoutOrientation(buttonsLayout, LinearLayout.HORIZONTAL);
        ArrayList<TextView> buttons = new ArrayList<>();

        // One view in a horizontal row, centered below, which setOkButton turns into the
        // acknowledge button.
        addTextViews(activity, buttons, 1, buttonsLayout.getOrientation());
        addViewsWithDividers(activity, buttonsLayout, buttons, buttonsLayout.getOrientation());

        buttonsLayout.setGravity(Gravity.CENTER);

        setOkButton(dialog, buttons.get(0));
        // The code is appended in parentheses after the text. For example, bodyContent "Timeout"
        // with messageType "E7" shows "Timeout (錯誤代碼:E7)"; a null value is concatenated as the
        // text null.
        setTitles(title,"錯誤提示", body, bodyContent + " (錯誤代碼:" + messageType + ")");

        // Because it is not cancelable, back presses and outside taps leave the dialog open, and
        // the acknowledge button closes it.
        dialog.setCancelable(false);

        return dialog;
    }
}
