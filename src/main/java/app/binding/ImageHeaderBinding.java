/*
 * Binds the fragment_image_header layout: an image, an included header and two text views. inflate
 * builds the tree and calls bind. bind looks up each id in turn, wraps the include at
 * fragment_header in a HeaderBinding, and throws naming the first id it cannot find.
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

public final class ImageHeaderBinding {
  /**
   * Root cast from bind's argument; a layout with any root other than a LinearLayout throws
   * ClassCastException there.
   */
  private final LinearLayout rootView;

  public final ImageView iconView;

  public final HeaderBinding header;

  public final TextView titleView;

  public final TextView detailView;

  private ImageHeaderBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconView,
      @NonNull HeaderBinding header, @NonNull TextView titleView, @NonNull TextView detailView) {
    this.rootView = rootView;
    this.iconView = iconView;
    this.header = header;
    this.titleView = titleView;
    this.detailView = detailView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent without attaching it. The separate addView throws
    // NullPointerException when attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_image_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageHeaderBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      // The view with id fragment_image is stored as iconView.
      id = R.id.fragment_image;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = R.id.fragment_header;
      View fragmentHeader = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHeader == null) {
        break missingId;
      }
      // The header's own views are resolved here, so a problem inside the include shows up before
      // the two title ids are checked.
      HeaderBinding header = HeaderBinding.bind(fragmentHeader);

      // This title is searched for from the layout root, not inside the header binding, and
      // becomes titleView. title_p becomes detailView.
      id = R.id.fragment_header_title;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.title_p;
      TextView detailView = ViewBindings.findChildViewById(rootView, id);
      if (detailView == null) {
        break missingId;
      }

      return new ImageHeaderBinding((LinearLayout) rootView, iconView, header, titleView,
          detailView);
    }
    // Only the first absent id reaches this message; the lookups after it never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
