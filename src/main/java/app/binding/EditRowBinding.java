package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.CornerEditText;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of R.layout.activity_edit_row. All fields are non-null because only bind
 * constructs it.
 */
public final class EditRowBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final CornerButton actionButton;

  @NonNull
  public final CornerEditText editText;

  @NonNull
  public final TextView labelText;

  private EditRowBinding(@NonNull LinearLayoutCompat rootView, @NonNull CornerButton actionButton,
      @NonNull CornerEditText editText, @NonNull TextView labelText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.editText = editText;
    this.labelText = labelText;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static EditRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand that returns an unattached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps root the layout's root for bind. parent.addView then
    // requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_edit_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditRowBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    // The first null of the three lookups ends the block and is named in the exception.
    missingId: {
      id = R.id.edit_action_button;
      CornerButton actionButton = (CornerButton) ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.edit_text;
      CornerEditText editText = (CornerEditText) ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.label_text;
      TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      // rootView must be a LinearLayoutCompat or this cast throws.
      return new EditRowBinding((LinearLayoutCompat) rootView, actionButton, editText, labelText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
