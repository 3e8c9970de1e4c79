/*
 * Binds a LinearLayout root to a title, a loading indicator and two further text views. inflate
 * builds the tree from its layout resource and delegates to bind, which finds the four views in
 * order and throws naming the first one missing.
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
import com.zalsalix.onedrv.onedrive.Utils.LoadingUtils.AVLoadingIndicatorView;

/**
 * Binding for a linear panel containing a title, loading indicator and two text fields.
 */
public final class LinearLoadingTextBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final AVLoadingIndicatorView loadingIndicator;

    /**
     * Bound from R.id.label_one, not from an ID matching the field name.
     */
    @NonNull
    public final TextView secondaryText;

    @NonNull
    public final TextView footerText;

    private LinearLoadingTextBinding(@NonNull LinearLayout rootView, @NonNull TextView titleText,
                                     @NonNull AVLoadingIndicatorView loadingIndicator,
                                     @NonNull TextView secondaryText, @NonNull TextView footerText) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.loadingIndicator = loadingIndicator;
        this.secondaryText = secondaryText;
        this.footerText = footerText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearLoadingTextBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done by hand below, so attachToParent true with a null parent throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.linear_loading_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearLoadingTextBinding bind(@NonNull View rootView) {
        // id is advanced before each lookup, so if the title is found but the indicator is not,
        // the message names R.id.loading_indicator.
        int id = R.id.linear_loading_text_title_text;
        TextView titleText = ViewBindings.findChildViewById(rootView, R.id.linear_loading_text_title_text);
        if (titleText != null) {
            id = R.id.loading_indicator;
            // Uses R.id.loading_indicator, the same ID LinearLoadingBinding looks up; each binding
            // searches only its own root.
            AVLoadingIndicatorView loadingIndicator = ViewBindings.findChildViewById(rootView, R.id.loading_indicator);
            if (loadingIndicator != null) {
                id = R.id.label_one;
                TextView secondaryText = ViewBindings.findChildViewById(rootView, R.id.label_one);
                if (secondaryText != null) {
                    id = R.id.footer_text;
                    TextView footerText = ViewBindings.findChildViewById(rootView, R.id.footer_text);
                    if (footerText != null) {
                        // The root must be a LinearLayout or the cast throws ClassCastException.
                        return new LinearLoadingTextBinding((LinearLayout) rootView, titleText,
                                loadingIndicator, secondaryText, footerText);
                    }
                }
            }
        }
        // Builds the message from the resource name of the ID that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
