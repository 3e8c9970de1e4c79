package com.zalsalix.onedrv.onedrive.Utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text that scrolls from the right edge to the left until it has passed out of view,
 * then starts over. The listener hears each change of state, AFTER_ONCE_FINISHED at the end of
 * every full pass.
 */
public class MarqueeTextView extends AppCompatTextView {
    public enum State { IDLE, SCROLLING, AFTER_ONCE_FINISHED }

    public interface OnStateChangeListener {
        void onStateChange(State prevState, State newState);
    }

    private static final float STEP_DP = 1.5f;
    private static final long FRAME_MILLIS = 16;

    private State state = State.IDLE;
    private OnStateChangeListener listener;
    private float offset;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            offset += STEP_DP * getResources().getDisplayMetrics().density;
            if (offset > getPaint().measureText(getText().toString())) {
                setState(State.AFTER_ONCE_FINISHED);
                offset = -getWidth();
                setState(State.SCROLLING);
            }
            scrollTo((int) offset, 0);
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public MarqueeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setSingleLine(true);
        setHorizontallyScrolling(true);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /** Starts a pass from the right edge; a pass already running starts over. Empty text doesn't scroll. */
    public void startScroll() {
        removeCallbacks(step);
        if (getText().length() == 0) return;
        offset = -getWidth();
        scrollTo((int) offset, 0);
        setState(State.SCROLLING);
        postDelayed(step, FRAME_MILLIS);
    }

    private void setState(State newState) {
        State prevState = state;
        state = newState;
        if (listener != null && prevState != newState) {
            listener.onStateChange(prevState, newState);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }
}
