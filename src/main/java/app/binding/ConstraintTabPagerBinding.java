/*
 * Gives typed access to a tab strip and a pager held in a ConstraintLayout root. inflate builds
 * the tree from its layout resource and delegates to bind, which finds the tab layout and then the
 * pager, and throws naming whichever is missing first.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for a constraint pager with tab layout.
 */
public final class ConstraintTabPagerBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TabLayout tabLayout;

    @NonNull
    public final ViewPager2 viewPager;

    private ConstraintTabPagerBinding(@NonNull ConstraintLayout rootView, @NonNull TabLayout tabLayout,
                                      @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ConstraintTabPagerBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent lends layout params while attach stays false; the addView below attaches only
        // on request and throws NullPointerException if parent is null.
        View root = inflater.inflate(R.layout.constraint_tab_pager, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConstraintTabPagerBinding bind(@NonNull View rootView) {
        // Tab layout is checked before the pager, so when both are missing the message names
        // R.id.tab_layout.
        int id = R.id.tab_layout;
        TabLayout tabLayout = ViewBindings.findChildViewById(rootView, R.id.tab_layout);
        if (tabLayout != null) {
            id = R.id.view_pager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, R.id.view_pager);
            if (viewPager != null) {
                // Only reached when both views were found; the root must be a ConstraintLayout or
                // the cast throws.
                return new ConstraintTabPagerBinding((ConstraintLayout) rootView, tabLayout, viewPager);
            }
        }
        // id holds the ID whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
