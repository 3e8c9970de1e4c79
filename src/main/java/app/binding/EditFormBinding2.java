/*
 * Binds the edit_form2 layout, rooted at a ConstraintLayout, to typed fields for a CornerEditText,
 * a LinearLayoutCompat and two TextViews. The inflate overloads build the view tree and pass it to
 * bind. bind resolves the four children in the order body_edit, corner_root, edit, error, and
 * constructs the binding only after all four are found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerEditText;

import com.zalsalix.onedrv.onedrive.R;

public final class EditFormBinding2 {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CornerEditText bodyEdit;

  @NonNull
  public final LinearLayoutCompat cornerRoot;

  @NonNull
  public final TextView edit;

  @NonNull
  public final TextView error;

  private EditFormBinding2(@NonNull ConstraintLayout rootView, @NonNull CornerEditText bodyEdit,
      @NonNull LinearLayoutCompat cornerRoot, @NonNull TextView edit, @NonNull TextView error) {
    this.rootView = rootView;
    this.bodyEdit = bodyEdit;
    this.cornerRoot = cornerRoot;
    this.edit = edit;
    this.error = error;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditFormBinding2 inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditFormBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for its layout params. Attachment happens through addView when
    // attachToParent is true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.edit_form2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditFormBinding2 bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // For example, if body_edit and corner_root are found but edit is not, the break leaves id set
    // to R.id.edit and the exception names that resource. error is never looked up.
    missingId: {
      id = R.id.body_edit;
      CornerEditText bodyEdit = ViewBindings.findChildViewById(rootView, id);
      if (bodyEdit == null) {
        break missingId;
      }

      id = R.id.corner_root;
      LinearLayoutCompat cornerRoot = ViewBindings.findChildViewById(rootView, id);
      if (cornerRoot == null) {
        break missingId;
      }

      id = R.id.edit;
      TextView edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout, so bind called on any other root type
      // throws ClassCastException.
      return new EditFormBinding2((ConstraintLayout) rootView, bodyEdit, cornerRoot, edit, error);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
