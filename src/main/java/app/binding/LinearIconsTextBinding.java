/*
 * Binds a LinearLayout root to two icons and five text views, and exposes the root a second time
 * as container. inflate builds the tree from its layout resource and delegates to bind. bind finds
 * the seven children in a fixed order and constructs the object only when all are present;
 * otherwise it throws naming the first ID not found.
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

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a container with two icons and five text fields.
 */
public final class LinearIconsTextBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView leftIcon;

    @NonNull
    public final ImageView rightIcon;

    /**
     * Not looked up; bind passes the root itself, so container and getRoot() return the same view.
     */
    @NonNull
    public final LinearLayout container;

    @NonNull
    public final TextView textOne;

    @NonNull
    public final TextView textTwo;

    @NonNull
    public final TextView textThree;

    @NonNull
    public final TextView textFour;

    @NonNull
    public final TextView textFive;

    private LinearIconsTextBinding(@NonNull LinearLayout rootView, @NonNull ImageView leftIcon,
                                   @NonNull ImageView rightIcon,
                                   @NonNull LinearLayout container,
                                   @NonNull TextView textOne, @NonNull TextView textTwo, @NonNull TextView textThree, @NonNull TextView textFour, @NonNull TextView textFive) {
        this.rootView = rootView;
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.container = container;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
        this.textFour = textFour;
        this.textFive = textFive;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearIconsTextBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent lends layout params while attach stays false; attaching is by the addView
        // below and needs a non-null parent.
        View root = inflater.inflate(R.layout.linear_icons_text, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearIconsTextBinding bind(@NonNull View rootView) {
        // Order is left icon, right icon, then texts one to five, and id is updated before each
        // lookup. If the third text is missing, for example, id is R.id.text_three at the throw
        // and texts four and five are never searched.
        int id = R.id.left_icon;
        ImageView leftIcon = ViewBindings.findChildViewById(rootView, R.id.left_icon);
        if (leftIcon != null) {
            id = R.id.right_icon;
            ImageView rightIcon = ViewBindings.findChildViewById(rootView, R.id.right_icon);
            if (rightIcon != null) {
                // The root is cast only once both icons are found; a wrong root type throws
                // ClassCastException here.
                LinearLayout linearLayout = (LinearLayout) rootView;
                id = R.id.text_one;
                TextView textOne = ViewBindings.findChildViewById(rootView, R.id.text_one);
                if (textOne != null) {
                    id = R.id.text_two;
                    TextView textTwo = ViewBindings.findChildViewById(rootView, R.id.text_two);
                    if (textTwo != null) {
                        id = R.id.text_three;
                        TextView textThree = ViewBindings.findChildViewById(rootView, R.id.text_three);
                        if (textThree != null) {
                            id = R.id.text_four;
                            TextView textFour = ViewBindings.findChildViewById(rootView, R.id.text_four);
                            if (textFour != null) {
                                id = R.id.text_five;
                                // R.id.text_five is also the ID LinearFlexCornerBinding binds as
                                // titleText. Each lookup is confined to its own root, so the
                                // shared ID does not collide.
                                TextView textFive = ViewBindings.findChildViewById(rootView, R.id.text_five);
                                if (textFive != null) {
                                    // linearLayout fills both the root and container parameters.
                                    return new LinearIconsTextBinding(linearLayout, leftIcon, rightIcon, linearLayout,
                                            textOne, textTwo, textThree, textFour, textFive);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Converts the failing ID in id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
