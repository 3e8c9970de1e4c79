/*
 * Binds the tab_pager2 layout: a ConstraintLayout root holding an included footer, a TabLayout and
 * a ViewPager2. inflate builds the tree, and bind checks layout_4, tabLayout and pager in that
 * order, binding the footer through HeaderBinding as soon as it is found. A missing view makes
 * bind throw a NullPointerException naming the first absent id.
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

public final class TabPagerBinding2 {
  private final ConstraintLayout rootView;

  /**
   * Holder for the view under layout_4, built by HeaderBinding.bind; it is the first field filled
   * in bind.
   */
  public final HeaderBinding footer;

  public final TabLayout tabLayout;

  public final ViewPager2 pager;

  private TabPagerBinding2(ConstraintLayout rootView, HeaderBinding footer, TabLayout tabLayout,
      ViewPager2 pager) {
    this.rootView = rootView;
    this.footer = footer;
    this.tabLayout = tabLayout;
    this.pager = pager;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabPagerBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent gives layout params without attaching. A true flag then
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.tab_pager2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabPagerBinding2 bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // The footer is found under layout_4 and bound at once. A child missing inside it throws
      // from HeaderBinding.bind before tabLayout or pager are checked.
      id = R.id.layout_4;
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }
      HeaderBinding binding_footer = HeaderBinding.bind(footer);

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException after every
      // lookup has passed.
      return new TabPagerBinding2((ConstraintLayout) rootView, binding_footer, tabLayout, pager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
