/*
 * Shows one answer option as a panel inflated into a layout the caller passes in, after that
 * layout's earlier children are removed. The constructor wires the views and then calls refresh.
 * refresh hides the panel when the text is empty and picks a background from the colour state and
 * the text length. It also splits a "<n>分鐘" or "<n>搶答倒數" caption into a large number over a small
 * caption line; any other text is shown whole and centred.
 */
package app.renralor;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

public class AnswerPanel {
    Activity activity;
    View root;
    LinearLayout container;
    TextView titleView;
    TextView subtitleView;
    /**
     * Must not be null, since every refresh step calls a method on it.
     */
    String text;
    /**
     * 0 and 1 pick the two colour sets in applyBackground; any other value gives answer_bg_other.
     */
    int state;

    AnswerPanel(Activity activity, LinearLayout containerView, String text, int colorState) {
        this.activity = activity;
        this.text = text;
        this.state = colorState;
        this.root = View.inflate(activity, R.layout.answer_panel, null);
        this.root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Any view already in the container is dropped, so one container holds one panel at a
        // time.
        containerView.removeAllViews();
        containerView.addView(this.root);
        // findViews has to run before refresh, which reads the three views it sets.
        findViews();
        refresh();
    }

    /**
     * True when the text carries a minutes or rush-answer countdown caption.
     */
    boolean isCountdownText(String text) {
        return text.contains("分鐘") || text.contains("搶答倒數");
    }

    /**
     * Hides the container when there is no answer text to show.
     */
    void refreshContainer() {
        // Empty text uses INVISIBLE rather than GONE, so the panel keeps its space in the row;
        // refresh still goes on to set the title to the empty string.
        if (this.text.equals("")) {
            this.container.setVisibility(View.INVISIBLE);
            return;
        }
        this.container.setVisibility(View.VISIBLE);
        // State color applied to the container background.
        applyBackground(this.container, this.state, isCountdownText(this.text) ? -1 : this.text.length());
    }

    /**
     * Within state 0 or 1, a length of 3 or more selects the long background and a shorter one the
     * short background. Countdown captions pass -1, so they always get a short one: state 1 with
     * "ABCD" gives answer_bg_long_1, while "12分鐘" in state 0 gives answer_bg_short_0.
     */
    private void applyBackground(LinearLayout layout, int state2, int length) {
        if (state2 == 0 && length >= 3) {
            layout.setBackgroundResource(R.drawable.answer_bg_long_0);
        } else if (state2 == 1 && length >= 3) {
            layout.setBackgroundResource(R.drawable.answer_bg_long_1);
        } else if (state2 == 0 && length < 3) {
            layout.setBackgroundResource(R.drawable.answer_bg_short_0);
        } else if (state2 == 1 && length < 3) {
            layout.setBackgroundResource(R.drawable.answer_bg_short_1);
        } else {
            layout.setBackgroundResource(R.drawable.answer_bg_other);
        }
    }

    /**
     * Shows the value part of "<n>分鐘"/"<n>搶答倒數" captions in large text.
     */
    void bindMainText() {
        if (this.text.contains("分鐘")) {
            // Takes the text before the first caption, so "15分鐘" shows "15". Minutes are checked
            // before 搶答倒數, so text holding both is treated as minutes.
            this.titleView.setText(this.text.substring(0, this.text.indexOf("分鐘")));
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);
            // 81 is BOTTOM|CENTER_HORIZONTAL, which sits the number on the caption below it.
            this.titleView.setGravity(81);
        } else if (this.text.contains("搶答倒數")) {
            this.titleView.setText(this.text.substring(0, this.text.indexOf("搶答倒數")));
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
            this.titleView.setGravity(81);
        } else {
            this.titleView.setText(this.text);
            this.titleView.setGravity(Gravity.CENTER);
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        this.container.setOnClickListener(listener);
    }

    /**
     * Uses the same checks in the same order as bindMainText, so the lower line shows exactly the
     * caption that was cut off the number; plain text removes the line from the layout.
     */
    void bindSubText() {
        if (this.text.contains("分鐘")) {
            this.subtitleView.setText("分鐘");
        } else if (this.text.contains("搶答倒數")) {
            this.subtitleView.setText("搶答倒數");
        } else {
            this.subtitleView.setVisibility(View.GONE);
        }
        this.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        // 49 is TOP|CENTER_HORIZONTAL, so the caption sits right under the bottom-aligned number.
        this.subtitleView.setGravity(49);
    }

    void findViews() {
        this.titleView = this.root.findViewById(R.id.answer_title);
        this.subtitleView = this.root.findViewById(R.id.answer_caption);
        this.container = this.root.findViewById(R.id.answer_container);
    }

    /**
     * Binds the text and state to the views.
     */
    void refresh() {
        refreshContainer();
        bindMainText();
        bindSubText();
    }
}
