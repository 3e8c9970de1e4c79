/*
 * Holds typed references to the title text, action button and pager inside a ConstraintLayout
 * root, resolved once when the binding is built. inflate builds the tree from its layout resource
 * and passes it to bind. bind looks the three views up in a fixed order and throws naming the
 * first one that is absent.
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
import androidx.viewpager2.widget.ViewPager2;

import com.zalsalix.onedrv.onedrive.CornerButton;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a constraint layout with pager and button.
 */
public final class ConstraintPagerButtonBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final CornerButton actionButton;

    @NonNull
    public final ViewPager2 viewPager;

    private ConstraintPagerButtonBinding(@NonNull ConstraintLayout rootView, @NonNull TextView titleText,
                                         @NonNull CornerButton actionButton,
                                         @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.actionButton = actionButton;
        this.viewPager = viewPager;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConstraintPagerButtonBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; the view is attached solely by the addView
        // below, which throws NullPointerException when attachToParent is true and parent is null.
        View root = inflater.inflate(R.layout.constraint_pager_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConstraintPagerButtonBinding bind(@NonNull View rootView) {
        // The title is looked up under R.id.constraint_list_title_text, the same ID
        // ConstraintListBinding uses for its title; each lookup is limited to its own root, so the
        // two bindings do not see each other's views.
        int id = R.id.constraint_list_title_text;
        TextView titleText = ViewBindings.findChildViewById(rootView, R.id.constraint_list_title_text);
        if (titleText != null) {
            id = R.id.constraint_pager_button_action_button;
            CornerButton actionButton = ViewBindings.findChildViewById(rootView, R.id.constraint_pager_button_action_button);
            if (actionButton != null) {
                id = R.id.constraint_pager_button_view_pager;
                ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, R.id.constraint_pager_button_view_pager);
                if (viewPager != null) {
                    // Reached only after all three lookups succeed; the cast requires the root to
                    // be a ConstraintLayout.
                    return new ConstraintPagerButtonBinding((ConstraintLayout) rootView, titleText,
                            actionButton, viewPager);
                }
            }
        }
        // id still holds the last ID tried, which is the one whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
