/*
 * Binds a LinearLayout root to a loading indicator, a content layout and two text views. inflate
 * builds the tree from its layout resource and hands it to bind. bind resolves the four children
 * in order, keeping the current ID so the exception names the first one that is missing.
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
 * Binding for a linear panel with a loading indicator widget.
 */
public final class LinearLoadingBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AVLoadingIndicatorView loadingIndicator;

    /**
     * Unlike the container fields of other linear bindings, this is a separate child found by
     * R.id.common_content, not the root.
     */
    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    private LinearLoadingBinding(@NonNull LinearLayout rootView,
                                 @NonNull AVLoadingIndicatorView loadingIndicator,
                                 @NonNull LinearLayout contentLayout,
                                 @NonNull TextView titleText, @NonNull TextView subtitleText) {
        this.rootView = rootView;
        this.loadingIndicator = loadingIndicator;
        this.contentLayout = contentLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * Never null, because bind only constructs the object with the cast root.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearLoadingBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent provides layout params only; addView attaches on request and throws
        // NullPointerException if parent is null.
        View root = inflater.inflate(R.layout.linear_loading, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearLoadingBinding bind(@NonNull View rootView) {
        // Lookups go indicator, content layout, title, subtitle; a missing content layout, for
        // example, leaves id as R.id.common_content for the message.
        int id = R.id.loading_indicator;
        AVLoadingIndicatorView loadingIndicator = ViewBindings.findChildViewById(rootView, R.id.loading_indicator);
        if (loadingIndicator != null) {
            id = R.id.common_content;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, R.id.common_content);
            if (contentLayout != null) {
                id = R.id.linear_loading_title_text;
                TextView titleText = ViewBindings.findChildViewById(rootView, R.id.linear_loading_title_text);
                if (titleText != null) {
                    id = R.id.linear_loading_subtitle_text;
                    TextView subtitleText = ViewBindings.findChildViewById(rootView, R.id.linear_loading_subtitle_text);
                    if (subtitleText != null) {
                        // The cast throws ClassCastException if the root is not a LinearLayout.
                        return new LinearLoadingBinding((LinearLayout) rootView, loadingIndicator, contentLayout,
                                titleText, subtitleText);
                    }
                }
            }
        }
        // id holds the ID whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
