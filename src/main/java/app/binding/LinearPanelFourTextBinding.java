package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

/**
 * Binding for a linear panel with four text views.
 */
public final class LinearPanelFourTextBinding {
    /**
     * Private so that only bind creates instances, after every child has been found. That is why
     * these fields are never null.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final TextView actionText;

    private LinearPanelFourTextBinding(@NonNull LinearLayout rootView,
                                       @NonNull LinearLayout container,
                                       @NonNull TextView titleText,
                                       @NonNull TextView subtitleText,
                                       @NonNull TextView detailText,
                                       @NonNull TextView actionText) {
        this.rootView = rootView;
        this.container = container;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.actionText = actionText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearPanelFourTextBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false lets the parent supply layout params without attaching the view. Attaching
        // happens just below. If attachToParent is true, parent must be non-null or addView
        // throws.
        View root = inflater.inflate(2131493085, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearPanelFourTextBinding bind(@NonNull View rootView) {
        // The cast runs before any lookup. A root that is not a LinearLayout throws
        // ClassCastException even when every child is present.
        LinearLayout linearLayout = (LinearLayout) rootView;
        // id always holds the ID currently being looked up. The exception therefore names the
        // first missing view, checked in order: title, subtitle, detail, action.
        int id = 2131297548;
        TextView titleView = ViewBindings.findChildViewById(rootView, 2131297548);
        if (titleView != null) {
            id = 2131297626;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, 2131297626);
            if (subtitleView != null) {
                id = 2131297780;
                TextView detailView = ViewBindings.findChildViewById(rootView, 2131297780);
                if (detailView != null) {
                    id = 2131297820;
                    TextView actionView = ViewBindings.findChildViewById(rootView, 2131297820);
                    if (actionView != null) {
                        // The root is passed twice, so container and getRoot() are the same
                        // LinearLayout.
                        return new LinearPanelFourTextBinding(linearLayout, linearLayout, titleView,
                                subtitleView, detailView, actionView);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
