/*
 * Gives typed access to the compat_include layout. inflate builds the view tree and passes its
 * root to bind. bind looks up the LinearLayoutCompat and then the footer view, binds the footer
 * through HeaderBinding, and returns one holder of final fields. If a view is missing, bind throws
 * a NullPointerException naming the first one not found, checking layout_1 before footer.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class CompatIncludeBinding {
  private final LinearLayout rootView;

  public final LinearLayoutCompat compat;

  /**
   * Nested holder for the footer subtree, built by HeaderBinding.bind from the view with the
   * footer id.
   */
  public final HeaderBinding footer;

  private CompatIncludeBinding(LinearLayout rootView, LinearLayoutCompat compat,
      HeaderBinding footer) {
    this.rootView = rootView;
    this.compat = compat;
    this.footer = footer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompatIncludeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets its layout params, and false keeps the inflater
    // from attaching it. Attaching happens below only when asked, and a true flag then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.compat_include, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompatIncludeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.layout_1;
      LinearLayoutCompat compat = ViewBindings.findChildViewById(rootView, id);
      if (compat == null) {
        break missingId;
      }

      id = R.id.footer;
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }
      // Errors for children inside the footer come from HeaderBinding.bind, after layout_1 was
      // found.
      HeaderBinding binding_footer = HeaderBinding.bind(footer);

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new CompatIncludeBinding((LinearLayout) rootView, compat, binding_footer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
