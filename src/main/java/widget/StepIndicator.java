package widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of numbered steps of the registration flow, the current one marked. The registration
 * screens add {@link #getView()} to their header and move the mark with {@link #setCurrentStep}.
 */
public class StepIndicator {

    private final LinearLayout view;

    public StepIndicator(Context context, int stepCount) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER);
        for (int i = 1; i <= stepCount; i++) {
            TextView step = new TextView(context);
            step.setText(String.valueOf(i));
            step.setGravity(Gravity.CENTER);
            step.setPadding(24, 8, 24, 8);
            view.addView(step, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        setCurrentStep(0);
    }

    /** Marks step {@code step} (1-based) as current; earlier steps show as done. */
    public void setCurrentStep(int step) {
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView item = (TextView) view.getChildAt(i);
            item.setTextColor(i + 1 == step ? Color.WHITE : (i + 1 < step ? Color.DKGRAY : Color.GRAY));
            item.setBackgroundColor(i + 1 == step ? 0xFFFF9800 : Color.TRANSPARENT);
        }
    }

    public View getView() {
        return view;
    }
}
