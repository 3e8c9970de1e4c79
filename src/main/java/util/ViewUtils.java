package util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Look of the input fields the code builds: background and text colours, text size in sp,
 * padding in dp on every side, and the hint.
 */
public abstract class ViewUtils {
    public static void styleEditText(Context context, EditText editText, String backgroundColor, String textColor,
                                     int textSizeSp, int paddingDp, String hint) {
        editText.setBackgroundColor(Color.parseColor(backgroundColor));
        editText.setTextColor(Color.parseColor(textColor));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        int pad = (int) (paddingDp * context.getResources().getDisplayMetrics().density);
        editText.setPadding(pad, pad, pad, pad);
        editText.setHint(hint);
    }
}
