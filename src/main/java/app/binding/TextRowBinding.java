/*
 * Binds the edit_text_row layout: an included header and three text views. inflate builds the tree
 * and passes the root to bind. bind resolves the header first through HeaderBinding, then the
 * three title ids in order. It throws on the first id that is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class TextRowBinding {
  /**
   * Set from the cast in bind, so the layout root must be a LinearLayoutCompat or bind throws
   * ClassCastException.
   */
  private final LinearLayoutCompat rootView;

  public final HeaderBinding header;

  public final TextView labelView;

  public final TextView valueView;

  public final TextView extraView;

  private TextRowBinding(@NonNull LinearLayoutCompat rootView, @NonNull HeaderBinding header,
      @NonNull TextView labelView, @NonNull TextView valueView, @NonNull TextView extraView) {
    this.rootView = rootView;
    this.header = header;
    this.labelView = labelView;
    this.valueView = valueView;
    this.extraView = extraView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static TextRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the inflater only borrows parent's layout params. Attaching is a
    // separate step, and it throws NullPointerException with a null parent and attachToParent
    // true.
    View root = inflater.inflate(R.layout.edit_text_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextRowBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      // The header comes first, so its include and inner views must resolve before any title
      // lookup happens.
      id = R.id.fragment_header;
      View fragmentHeader = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHeader == null) {
        break missingId;
      }
      HeaderBinding header = HeaderBinding.bind(fragmentHeader);

      id = R.id.title_1;
      TextView title1 = ViewBindings.findChildViewById(rootView, id);
      if (title1 == null) {
        break missingId;
      }

      id = R.id.title_2;
      TextView title2 = ViewBindings.findChildViewById(rootView, id);
      if (title2 == null) {
        break missingId;
      }

      id = R.id.title_extra;
      TextView titleExtra = ViewBindings.findChildViewById(rootView, id);
      if (titleExtra == null) {
        break missingId;
      }

      // By position, title_1 becomes labelView, title_2 valueView and title_extra extraView.
      return new TextRowBinding((LinearLayoutCompat) rootView, header, title1, title2, titleExtra);
    }
    // Only one missing id is ever reported per call, since the block exits at the first absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
