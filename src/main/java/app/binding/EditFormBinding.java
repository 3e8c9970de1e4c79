/*
 * Binds the edit_form layout: an EditText, two inner LinearLayoutCompat containers, an included
 * header and three text views. inflate creates the tree, may attach it, and hands the root to
 * bind. bind checks seven ids in a fixed order. Along the way it wraps the include at
 * fragment_header in a HeaderBinding. It throws on the first id that is absent. No other state is
 * kept, so one instance stays tied to the single view tree it was bound from.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class EditFormBinding {
  /**
   * bind casts the given root to LinearLayoutCompat, so a layout with another root type fails
   * before construction.
   */
  private final LinearLayoutCompat rootView;

  public final EditText editText;

  public final LinearLayoutCompat firstContainer;

  public final LinearLayoutCompat secondContainer;

  public final HeaderBinding header;

  public final TextView titleView;

  public final TextView subtitleView;

  public final TextView hintView;

  private EditFormBinding(@NonNull LinearLayoutCompat rootView, @NonNull EditText editText,
      @NonNull LinearLayoutCompat firstContainer, @NonNull LinearLayoutCompat secondContainer,
      @NonNull HeaderBinding header, @NonNull TextView titleView, @NonNull TextView subtitleView,
      @NonNull TextView hintView) {
    this.rootView = rootView;
    this.editText = editText;
    this.firstContainer = firstContainer;
    this.secondContainer = secondContainer;
    this.header = header;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.hintView = hintView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static EditFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params. Attaching is a separate addView call, which
    // throws NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.edit_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditFormBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      // edit_field is checked first. If it is absent, the error names it even when later views
      // such as title_hint are also absent.
      id = R.id.edit_field;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      // The two containers are looked up as LinearLayoutCompat; the generic lookup casts the found
      // view, so a container of another type throws ClassCastException instead of the missing-view
      // error.
      id = R.id.first_container;
      LinearLayoutCompat firstContainer = ViewBindings.findChildViewById(rootView, id);
      if (firstContainer == null) {
        break missingId;
      }

      id = R.id.second_container;
      LinearLayoutCompat secondContainer = ViewBindings.findChildViewById(rootView, id);
      if (secondContainer == null) {
        break missingId;
      }

      id = R.id.fragment_header;
      View fragmentHeader = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHeader == null) {
        break missingId;
      }
      // The nested binding resolves the header's views at this step, before the three title ids
      // are checked.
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

      id = R.id.title_hint;
      TextView titleHint = ViewBindings.findChildViewById(rootView, id);
      if (titleHint == null) {
        break missingId;
      }

      // Arguments map by position: title_1 becomes titleView, title_2 subtitleView and title_hint
      // hintView.
      return new EditFormBinding((LinearLayoutCompat) rootView, editText, firstContainer,
          secondContainer, header, title1, title2, titleHint);
    }
    // The message is built from the id that was set just before the failed lookup, so it always
    // names the view that stopped the binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
