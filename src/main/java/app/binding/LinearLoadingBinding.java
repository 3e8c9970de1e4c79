package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.Utils.LoadingUtils.AVLoadingIndicatorView;

/**
 * Binding for a linear panel with a loading indicator widget.
 */
public final class LinearLoadingBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AVLoadingIndicatorView loadingIndicator;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    /**
     * Private; bind builds it only after all four children are found, so no field is null.
     */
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

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearLoadingBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent only shapes layout params. addView then attaches,
        // which fails on a null parent when attachToParent is true.
        View root = inflater.inflate(2131493116, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearLoadingBinding bind(@NonNull View rootView) {
        // id is updated before each search so the error names the first missing view. Order:
        // indicator, content layout, title, subtitle.
        int id = 2131296865;
        // LinearLoadingTextBinding looks up the same indicator ID. Lookups here stay within this
        // root.
        AVLoadingIndicatorView loadingIndicator = ViewBindings.findChildViewById(rootView, 2131296865);
        if (loadingIndicator != null) {
            id = 2131296975;
            // contentLayout is a child LinearLayout found by ID, distinct from the root.
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, 2131296975);
            if (contentLayout != null) {
                id = 2131297637;
                TextView titleText = ViewBindings.findChildViewById(rootView, 2131297637);
                if (titleText != null) {
                    id = 2131297638;
                    TextView subtitleText = ViewBindings.findChildViewById(rootView, 2131297638);
                    if (subtitleText != null) {
                        // The root is cast only after every child is found.
                        return new LinearLoadingBinding((LinearLayout) rootView, loadingIndicator, contentLayout,
                                titleText, subtitleText);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
