/*
 * Binds a LinearLayout root to four text views and exposes the root a second time as container.
 * inflate builds the tree from its layout resource and delegates to bind. bind casts the root
 * first, then finds the four texts in order, throwing naming the first one absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a linear panel with four text views.
 */
public final class LinearPanelFourTextBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Not looked up; bind passes the root itself, so this is the same view as getRoot().
     */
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
        // The parent lends layout params while attach stays false; the addView below needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.linear_panel_four_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearPanelFourTextBinding bind(@NonNull View rootView) {
        // The cast comes before any lookup, so a root that is not a LinearLayout throws
        // ClassCastException even if all four texts exist.
        LinearLayout linearLayout = (LinearLayout) rootView;
        // Order is title, subtitle, detail, action; if the detail view is missing, id is
        // R.id.detail_view at the throw and the action view is not searched.
        int id = R.id.title_view;
        TextView titleView = ViewBindings.findChildViewById(rootView, R.id.title_view);
        if (titleView != null) {
            id = R.id.subtitle_view;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, R.id.subtitle_view);
            if (subtitleView != null) {
                id = R.id.detail_view;
                TextView detailView = ViewBindings.findChildViewById(rootView, R.id.detail_view);
                if (detailView != null) {
                    id = R.id.action_view;
                    TextView actionView = ViewBindings.findChildViewById(rootView, R.id.action_view);
                    if (actionView != null) {
                        // linearLayout is passed as both root and container.
                        return new LinearPanelFourTextBinding(linearLayout, linearLayout, titleView,
                                subtitleView, detailView, actionView);
                    }
                }
            }
        }
        // id holds the ID whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
