/*
 * Binds the view_list_text layout: three text views and no nested binding. inflate builds the tree
 * and passes the root to bind. bind checks name, site and status in that order, and throws a
 * NullPointerException naming the first absent one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class TextTripleBinding {
  /**
   * Root cast from bind's argument; a layout with any root other than a LinearLayout throws
   * ClassCastException.
   */
  private final LinearLayout rootView;

  public final TextView nameView;

  public final TextView valueView;

  public final TextView statusView;

  private TextTripleBinding(@NonNull LinearLayout rootView, @NonNull TextView nameView,
      @NonNull TextView valueView, @NonNull TextView statusView) {
    this.rootView = rootView;
    this.nameView = nameView;
    this.valueView = valueView;
    this.statusView = statusView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TextTripleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated with parent for layout params only, and added afterwards if
    // attachToParent is true; that needs a non-null parent.
    View root = inflater.inflate(R.layout.view_list_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextTripleBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // site becomes valueView and status becomes statusView, by constructor position.
      id = R.id.site;
      TextView site = ViewBindings.findChildViewById(rootView, id);
      if (site == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Construction happens only after all three lookups succeed, so no field is ever null in a
      // returned instance.
      return new TextTripleBinding((LinearLayout) rootView, name, site, status);
    }
    // The message carries the resource name of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
