/*
 * Gives typed access to two text views inside a LinearLayoutCompat root. inflate builds the tree
 * from its layout resource and delegates to bind, which finds the primary text and then the
 * secondary text and throws naming the first one that is missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a linear compat container with two text views.
 */
public final class LinearCompatTwoTextBinding {
    @NonNull
    private final LinearLayoutCompat rootView;

    @NonNull
    public final TextView primaryText;

    @NonNull
    public final TextView secondaryText;

    private LinearCompatTwoTextBinding(@NonNull LinearLayoutCompat rootView, @NonNull TextView primaryText,
                                       @NonNull TextView secondaryText) {
        this.rootView = rootView;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public LinearLayoutCompat getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearCompatTwoTextBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent provides layout params without attaching; the addView below attaches on
        // request and throws NullPointerException with a null parent.
        View root = inflater.inflate(R.layout.linear_compat_two_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearCompatTwoTextBinding bind(@NonNull View rootView) {
        // The primary text uses a layout-specific ID, while the secondary text uses
        // R.id.secondary_text, the same ID LinearTwoTextBinding looks up; lookups stay within each
        // binding's own root.
        int id = R.id.linear_compat_two_text_primary_text;
        TextView primaryText = ViewBindings.findChildViewById(rootView, R.id.linear_compat_two_text_primary_text);
        if (primaryText != null) {
            id = R.id.secondary_text;
            TextView secondaryText = ViewBindings.findChildViewById(rootView, R.id.secondary_text);
            if (secondaryText != null) {
                // Requires a LinearLayoutCompat root; any other root type makes the cast throw.
                return new LinearCompatTwoTextBinding((LinearLayoutCompat) rootView, primaryText, secondaryText);
            }
        }
        // id is the ID whose lookup failed, so the message names the first absent view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
