/*
 * Wraps an inflated view tree whose root is a LinearLayout and keeps direct references to five
 * views inside it, so callers reach them without repeated lookups. An instance comes either from
 * inflate, which builds the tree from its layout resource and hands it to bind, or from bind on a
 * tree the caller already has. bind builds the object only when every required view is found, and
 * otherwise throws naming the first missing ID.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a linear layout with a constraint section, two icons, a list and a text view.
 */
public final class ConstraintListBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final ImageView firstIcon;

    @NonNull
    public final ImageView secondIcon;

    @NonNull
    public final RecyclerView recyclerList;

    @NonNull
    public final TextView titleText;

    private ConstraintListBinding(@NonNull LinearLayout rootView, @NonNull ConstraintLayout contentLayout,
                                  @NonNull ImageView firstIcon, @NonNull ImageView secondIcon,
                                  @NonNull RecyclerView recyclerList, @NonNull TextView titleText) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.firstIcon = firstIcon;
        this.secondIcon = secondIcon;
        this.recyclerList = recyclerList;
        this.titleText = titleText;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConstraintListBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attach set to false lets the inflater build layout params suited
        // to the parent without adding the view, so attaching happens only through the explicit
        // addView. If attachToParent is true and parent is null, that addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.constraint_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConstraintListBinding bind(@NonNull View rootView) {
        // id always holds the ID currently being looked up, so when the nesting falls through, the
        // error names the first view that was not found. For example, if the content layout and
        // first icon are found but the second icon is not, id is R.id.second_icon at the throw.
        int id = R.id.content_layout;
        ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, R.id.content_layout);
        if (contentLayout != null) {
            id = R.id.first_icon;
            ImageView firstIcon = ViewBindings.findChildViewById(rootView, R.id.first_icon);
            if (firstIcon != null) {
                id = R.id.second_icon;
                ImageView secondIcon = ViewBindings.findChildViewById(rootView, R.id.second_icon);
                if (secondIcon != null) {
                    id = R.id.recycler_list;
                    RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, R.id.recycler_list);
                    if (recyclerList != null) {
                        id = R.id.constraint_list_title_text;
                        TextView titleText = ViewBindings.findChildViewById(rootView, R.id.constraint_list_title_text);
                        if (titleText != null) {
                            // Reached only when all five lookups returned non-null; the cast
                            // throws ClassCastException if the root is not a LinearLayout.
                            return new ConstraintListBinding((LinearLayout) rootView, contentLayout,
                                    firstIcon, secondIcon, recyclerList, titleText);
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric ID into its full resource name so the message reads as
        // a name rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
