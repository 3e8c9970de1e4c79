/*
 * Wraps the two_linear_refresh_footer layout in typed fields. inflate creates the tree, and bind
 * finds section_layout and the footer view, then binds the footer with HeaderBinding. Any missing
 * view ends in a NullPointerException naming the first absent id, with section_layout checked
 * before layout_4.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class IncludedPanelBinding {
  private final LinearLayout rootView;

  public final LinearLayout sectionLayout;

  /**
   * Holder for the included footer, built from the view found under layout_4.
   */
  public final HeaderBinding footer;

  private IncludedPanelBinding(LinearLayout rootView, LinearLayout sectionLayout,
      HeaderBinding footer) {
    this.rootView = rootView;
    this.sectionLayout = sectionLayout;
    this.footer = footer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludedPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching happens below when asked, and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.two_linear_refresh_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludedPanelBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.section_layout;
      LinearLayout sectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (sectionLayout == null) {
        break missingId;
      }

      // Here the included footer sits under layout_4, not the footer id other layouts use. Its
      // HeaderBinding checks and reports its own children.
      id = R.id.layout_4;
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }
      HeaderBinding binding_footer = HeaderBinding.bind(footer);

      // Casting the root to LinearLayout throws ClassCastException for any other root type.
      return new IncludedPanelBinding((LinearLayout) rootView, sectionLayout, binding_footer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
