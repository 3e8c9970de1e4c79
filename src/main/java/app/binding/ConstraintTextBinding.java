/*
 * Binds a ConstraintLayout root to the one text view it contains. inflate builds the tree from its
 * layout resource and passes it to bind, which looks up that view and throws if it is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a constraint layout with a single text view.
 */
public final class ConstraintTextBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView messageText;

    private ConstraintTextBinding(@NonNull ConstraintLayout rootView, @NonNull TextView messageText) {
        this.rootView = rootView;
        this.messageText = messageText;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConstraintTextBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done by hand below, so attachToParent true with a null parent throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.constraint_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConstraintTextBinding bind(@NonNull View rootView) {
        // Only one view is required, so no running id is kept; the missing-view message always
        // names R.id.text_view.
        TextView textView = ViewBindings.findChildViewById(rootView, R.id.text_view);
        if (textView == null) {
            String missingId = rootView.getResources().getResourceName(R.id.text_view);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The root must be a ConstraintLayout or the cast throws ClassCastException.
        return new ConstraintTextBinding((ConstraintLayout) rootView, textView);
    }
}
