/*
 * Binds a LinearLayout root to the switch it contains and exposes the root as container too.
 * inflate builds the tree from its layout resource and passes it to bind, which looks up the
 * switch and throws naming its ID if absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a linear layout containing a switch.
 */
public final class LinearSwitchBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Same view as the root; bind passes the root for both fields.
     */
    @NonNull
    public final LinearLayout container;

    @NonNull
    public final SwitchCompat toggleSwitch;

    private LinearSwitchBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout container,
                                @NonNull SwitchCompat toggleSwitch) {
        this.rootView = rootView;
        this.container = container;
        this.toggleSwitch = toggleSwitch;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearSwitchBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params only; attaching happens through addView and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.linear_switch, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearSwitchBinding bind(@NonNull View rootView) {
        // The root is cast before the lookup, so a wrong root type throws ClassCastException
        // before any missing switch is reported.
        LinearLayout linearLayout = (LinearLayout) rootView;
        // With one required view, the failure message always names R.id.toggle_switch.
        SwitchCompat toggleSwitch = ViewBindings.findChildViewById(rootView, R.id.toggle_switch);
        if (toggleSwitch == null) {
            String missingId = rootView.getResources().getResourceName(R.id.toggle_switch);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        return new LinearSwitchBinding(linearLayout, linearLayout, toggleSwitch);
    }
}
