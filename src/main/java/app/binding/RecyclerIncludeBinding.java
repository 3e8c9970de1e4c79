/*
 * Binds the recycler_include layout. inflate creates it, and bind finds the RecyclerView and the
 * footer view, then binds the footer with HeaderBinding so callers reach its children through one
 * nested holder. A missing list or footer ends in a NullPointerException naming the first one not
 * found, with the list checked first.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class RecyclerIncludeBinding {
  private final LinearLayout rootView;

  public final RecyclerView list;

  /**
   * Nested holder for the footer subtree, not the footer view itself.
   */
  public final HeaderBinding footer;

  private RecyclerIncludeBinding(LinearLayout rootView, RecyclerView list, HeaderBinding footer) {
    this.rootView = rootView;
    this.list = list;
    this.footer = footer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerIncludeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only. Attaching waits for the flag and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.recycler_include, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerIncludeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.footer;
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }
      // A child missing inside the footer throws from HeaderBinding.bind, not from here.
      HeaderBinding binding_footer = HeaderBinding.bind(footer);

      // The root must be a LinearLayout; any other type throws ClassCastException.
      return new RecyclerIncludeBinding((LinearLayout) rootView, list, binding_footer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
