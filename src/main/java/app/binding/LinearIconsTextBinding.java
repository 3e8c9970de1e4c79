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

    /**
     * bind passes the root again as container, so both fields refer to one LinearLayout.
     */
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
        // Inflated without attaching so the parent only lends layout params. attachToParent true
        // with a null parent throws at addView.
        View root = inflater.inflate(2131493093, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearIconsTextBinding bind(@NonNull View rootView) {
        // id tracks the current lookup so the error names the first missing view. Both icons are
        // checked first, then texts one through five.
        int id = 2131296892;
        ImageView leftIcon = ViewBindings.findChildViewById(rootView, 2131296892);
        if (leftIcon != null) {
            id = 2131296893;
            ImageView rightIcon = ViewBindings.findChildViewById(rootView, 2131296893);
            if (rightIcon != null) {
                // Cast only after both icons are found. A missing icon is reported before a wrong
                // root type.
                LinearLayout linearLayout = (LinearLayout) rootView;
                id = 2131297602;
                TextView textOne = ViewBindings.findChildViewById(rootView, 2131297602);
                if (textOne != null) {
                    id = 2131297647;
                    TextView textTwo = ViewBindings.findChildViewById(rootView, 2131297647);
                    if (textTwo != null) {
                        id = 2131297656;
                        TextView textThree = ViewBindings.findChildViewById(rootView, 2131297656);
                        if (textThree != null) {
                            id = 2131297851;
                            TextView textFour = ViewBindings.findChildViewById(rootView, 2131297851);
                            if (textFour != null) {
                                id = 2131297852;
                                // 2131297852 is also the ID LinearFlexCornerBinding binds as
                                // titleText. Each lookup is confined to its own root, so the
                                // shared ID does not collide.
                                TextView textFive = ViewBindings.findChildViewById(rootView, 2131297852);
                                if (textFive != null) {
                                    // The root is passed as both rootView and container.
                                    return new LinearIconsTextBinding(linearLayout, leftIcon, rightIcon, linearLayout,
                                            textOne, textTwo, textThree, textFour, textFive);
                                }
                            }
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
