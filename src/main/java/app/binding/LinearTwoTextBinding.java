/*
 * Binds a LinearLayout root to two text views and exposes the root as container too. inflate
 * builds the tree from its layout resource and passes it to bind, which casts the root, finds the
 * primary and then the secondary text, and throws naming the first one missing.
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
 * Binding for a container with two text views.
 */
public final class LinearTwoTextBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Not looked up; bind passes the root itself, so container and getRoot() return the same view.
     */
    @NonNull
    public final LinearLayout container;

    @NonNull
    public final TextView primaryText;

    @NonNull
    public final TextView secondaryText;

    private LinearTwoTextBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout container,
                                 @NonNull TextView primaryText, @NonNull TextView secondaryText) {
        this.rootView = rootView;
        this.container = container;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearTwoTextBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent gives layout params without attaching; addView attaches on
        // request and throws NullPointerException with a null parent.
        View root = inflater.inflate(R.layout.linear_two_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearTwoTextBinding bind(@NonNull View rootView) {
        // Casting first means a non-LinearLayout root throws ClassCastException before any lookup.
        LinearLayout linearLayout = (LinearLayout) rootView;
        // id is updated before each lookup, so if both texts are missing the message names
        // R.id.primary_text.
        int id = R.id.primary_text;
        TextView primaryText = ViewBindings.findChildViewById(rootView, R.id.primary_text);
        if (primaryText != null) {
            id = R.id.secondary_text;
            TextView secondaryText = ViewBindings.findChildViewById(rootView, R.id.secondary_text);
            if (secondaryText != null) {
                // linearLayout fills both the root and container parameters.
                return new LinearTwoTextBinding(linearLayout, linearLayout, primaryText, secondaryText);
            }
        }
        // Converts the failing ID in id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
