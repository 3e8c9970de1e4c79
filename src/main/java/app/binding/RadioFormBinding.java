/*
 * Binds the radio_form layout, a ConstraintLayout holding a CornerEditText, a RadioGroup and three
 * TextViews, to public fields. inflate creates the views and bind resolves the five children in
 * order. The binding is constructed only when every child is present; otherwise bind throws with
 * the resource name of the first one missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerEditText;

import com.zalsalix.onedrv.onedrive.R;

public final class RadioFormBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CornerEditText bodyEdit;

  @NonNull
  public final RadioGroup optionGroup;

  @NonNull
  public final TextView option1;

  @NonNull
  public final TextView option2;

  @NonNull
  public final TextView option3;

  private RadioFormBinding(@NonNull ConstraintLayout rootView, @NonNull CornerEditText bodyEdit,
      @NonNull RadioGroup optionGroup, @NonNull TextView option1, @NonNull TextView option2,
      @NonNull TextView option3) {
    this.rootView = rootView;
    this.bodyEdit = bodyEdit;
    this.optionGroup = optionGroup;
    this.option1 = option1;
    this.option2 = option2;
    this.option3 = option3;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RadioFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RadioFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the inflater from attaching the root. The root joins parent through addView
    // only when attachToParent is true, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.radio_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadioFormBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      id = R.id.body_edit;
      CornerEditText bodyEdit = ViewBindings.findChildViewById(rootView, id);
      if (bodyEdit == null) {
        break missingId;
      }

      id = R.id.option_group;
      RadioGroup optionGroup = ViewBindings.findChildViewById(rootView, id);
      if (optionGroup == null) {
        break missingId;
      }

      // The three TextView fields are matched by ids whose names differ from the field names:
      // option1 by subtitle_text, option2 by edit and option3 by error. Any change to the layout
      // ids or to these lookups must keep that mapping.
      id = R.id.subtitle_text;
      TextView option1 = ViewBindings.findChildViewById(rootView, id);
      if (option1 == null) {
        break missingId;
      }

      id = R.id.edit;
      TextView option2 = ViewBindings.findChildViewById(rootView, id);
      if (option2 == null) {
        break missingId;
      }

      id = R.id.error;
      TextView option3 = ViewBindings.findChildViewById(rootView, id);
      if (option3 == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so bind on a root of another type throws
      // ClassCastException even when all five children exist.
      return new RadioFormBinding((ConstraintLayout) rootView, bodyEdit, optionGroup, option1,
          option2, option3);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
