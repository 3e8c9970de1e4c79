package overlay;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * An overlay window over an activity: the given layout, bound by the caller, shown at the given
 * gravity across the screen width. An activity holds at most one; dismiss(activity) closes it.
 */
public class PopupBuilder {
    public interface OnBindListener {
        void onBind(View rootView);
    }

    private static final Map<Activity, PopupWindow> shown = new WeakHashMap<>();

    private final Activity activity;
    private int layoutId;
    private OnBindListener bindListener;
    private int gravity = Gravity.CENTER;
    private boolean cancelable = true;
    private boolean outsideTouchable = true;

    private PopupBuilder(Activity activity) {
        this.activity = activity;
    }

    public static PopupBuilder with(Activity activity) {
        return new PopupBuilder(activity);
    }

    public PopupBuilder setLayout(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public PopupBuilder setOnBindListener(OnBindListener bindListener) {
        this.bindListener = bindListener;
        return this;
    }

    public PopupBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /** A cancelable overlay takes focus, so the back key closes it. */
    public PopupBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public PopupBuilder setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    /** Replaces the overlay the activity already shows, if any. */
    public void show() {
        dismiss(activity);
        View view = LayoutInflater.from(activity).inflate(layoutId, null);
        if (bindListener != null) bindListener.onBind(view);
        PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, cancelable);
        window.setOutsideTouchable(outsideTouchable);
        window.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, 0);
        shown.put(activity, window);
    }

    public static void dismiss(Activity activity) {
        PopupWindow window = shown.remove(activity);
        if (window != null) window.dismiss();
    }
}
