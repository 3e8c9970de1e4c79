/*
 * Binds a LinearLayout root to an icon, a flex layout, a title text and a corner button. inflate
 * builds the tree from its layout resource and delegates to bind. bind finds the four children in
 * order and throws naming the first one absent. contentLayout is not searched for: it is the root
 * itself.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.zalsalix.onedrv.onedrive.CornerButton;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a linear panel with icon, flex content and corner button.
 */
public final class LinearFlexCornerBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView iconImage;

    /**
     * Same object as rootView; bind passes the root in for both fields.
     */
    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final FlexboxLayout flexLayout;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final CornerButton actionButton;

    private LinearFlexCornerBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconImage,
                                    @NonNull LinearLayout contentLayout,
                                    @NonNull FlexboxLayout flexLayout,
                                    @NonNull TextView titleText,
                                    @NonNull CornerButton actionButton) {
        this.rootView = rootView;
        this.iconImage = iconImage;
        this.contentLayout = contentLayout;
        this.flexLayout = flexLayout;
        this.titleText = titleText;
        this.actionButton = actionButton;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearFlexCornerBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent gives layout params without attaching; addView attaches
        // only on request and needs a non-null parent.
        View root = inflater.inflate(R.layout.linear_flex_corner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearFlexCornerBinding bind(@NonNull View rootView) {
        // id is advanced before each lookup so the exception names the first view not found, e.g.
        // R.id.flex_layout when only the icon was found.
        int id = R.id.icon_image;
        ImageView iconImage = ViewBindings.findChildViewById(rootView, R.id.icon_image);
        if (iconImage != null) {
            // The cast runs only after the icon is found, so a root that is not a LinearLayout and
            // also lacks the icon reports the missing ID instead of a ClassCastException.
            LinearLayout linearLayout = (LinearLayout) rootView;
            id = R.id.flex_layout;
            FlexboxLayout flexLayout = ViewBindings.findChildViewById(rootView, R.id.flex_layout);
            if (flexLayout != null) {
                id = R.id.text_five;
                // The title is read from R.id.text_five, the ID LinearIconsTextBinding uses for
                // its fifth text.
                TextView titleText = ViewBindings.findChildViewById(rootView, R.id.text_five);
                if (titleText != null) {
                    id = R.id.linear_flex_corner_action_button;
                    CornerButton actionButton = ViewBindings.findChildViewById(rootView, R.id.linear_flex_corner_action_button);
                    if (actionButton != null) {
                        // linearLayout is passed twice, as root and as contentLayout.
                        return new LinearFlexCornerBinding(linearLayout, iconImage, linearLayout,
                                flexLayout, titleText, actionButton);
                    }
                }
            }
        }
        // The message names the ID held in id, which is the lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
