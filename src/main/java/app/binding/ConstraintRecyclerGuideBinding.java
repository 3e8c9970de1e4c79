/*
 * Binds a ConstraintLayout root to two corner buttons, a list and a guideline, so callers get
 * typed references in one step. inflate creates the tree from its layout resource and delegates to
 * bind. bind resolves the four views in order, keeps the ID of the current lookup, and throws
 * naming that ID as soon as one is absent; an instance exists only when all four were found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a constraint layout with two buttons, a recycler and a guideline.
 */
public final class ConstraintRecyclerGuideBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final CornerButton firstButton;

    @NonNull
    public final CornerButton secondButton;

    @NonNull
    public final RecyclerView recyclerList;

    @NonNull
    public final Guideline guideline;

    private ConstraintRecyclerGuideBinding(@NonNull ConstraintLayout rootView, @NonNull CornerButton firstButton,
                                           @NonNull CornerButton secondButton,
                                           @NonNull RecyclerView recyclerList, @NonNull Guideline guideline) {
        this.rootView = rootView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.recyclerList = recyclerList;
        this.guideline = guideline;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConstraintRecyclerGuideBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent without attaching gives the root correct layout params;
        // attaching is then done by addView only when asked, and needs a non-null parent.
        View root = inflater.inflate(R.layout.constraint_recycler_guide, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConstraintRecyclerGuideBinding bind(@NonNull View rootView) {
        // Lookups run in the order first button, second button, list, guideline, and id is
        // advanced before each one. If the second button is missing, for example, the exception
        // names R.id.second_button and the later two are never searched.
        int id = R.id.first_button;
        CornerButton firstButton = ViewBindings.findChildViewById(rootView, R.id.first_button);
        if (firstButton != null) {
            id = R.id.second_button;
            CornerButton secondButton = ViewBindings.findChildViewById(rootView, R.id.second_button);
            if (secondButton != null) {
                id = R.id.recycler_panel2_recycler_list;
                RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, R.id.recycler_panel2_recycler_list);
                if (recyclerList != null) {
                    id = R.id.constraint_recycler_guide_guideline;
                    // The guideline is required like any other view, so a layout without it makes
                    // bind throw even when the buttons and list are present.
                    Guideline guideline = ViewBindings.findChildViewById(rootView, R.id.constraint_recycler_guide_guideline);
                    if (guideline != null) {
                        // The cast throws ClassCastException if the root is not a
                        // ConstraintLayout.
                        return new ConstraintRecyclerGuideBinding((ConstraintLayout) rootView, firstButton,
                                secondButton, recyclerList, guideline);
                    }
                }
            }
        }
        // Builds the error message from the resource name of whichever ID failed, as tracked in
        // id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
