package overlay;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import java.util.WeakHashMap;

/**
 * Shows one layout as a popup over an activity (DphPopupActivity, RenraLorFragment's MainActivity)
 * and lets the caller bind its views; each activity holds at most one, which dismiss closes.
 */
public class PopupBuilder {
    private static final WeakHashMap<Context, Dialog> shown = new WeakHashMap<>();

    public interface OnBindListener {
        void onBind(View root);
    }

    private final Context context;
    private int layoutId;
    private OnBindListener bindListener;
    private int gravity;
    private boolean cancelable = true;
    private boolean outsideTouchable = true;

    private PopupBuilder(Context context) {
        this.context = context;
    }

    public static PopupBuilder with(Context context) {
        return new PopupBuilder(context);
    }

    public PopupBuilder setLayout(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public PopupBuilder setOnBindListener(OnBindListener listener) {
        this.bindListener = listener;
        return this;
    }

    public PopupBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public PopupBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public PopupBuilder setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    /** A popup already shown over the same activity is replaced. */
    public void show() {
        dismiss(context);
        View root = LayoutInflater.from(context).inflate(layoutId, null);
        if (bindListener != null) {
            bindListener.onBind(root);
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(outsideTouchable);
        if (gravity != 0) {
            dialog.getWindow().setGravity(gravity);
        }
        dialog.show();
        shown.put(context, dialog);
    }

    public static void dismiss(Context context) {
        Dialog dialog = shown.remove(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
