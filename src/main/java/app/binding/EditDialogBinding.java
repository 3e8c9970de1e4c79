/*
 * Binds the edit_dialog layout to public final fields: a LinearLayoutCompat root with two buttons,
 * a CornerEditText input, a button row and three text views. inflate creates the views and
 * delegates to bind, which resolves the seven children in order. bind stops at the first missing
 * id with a NullPointerException that names it. The root type is checked last, by the cast in the
 * constructor call.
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

import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.CornerEditText;
import com.zalsalix.onedrv.onedrive.R;

public final class EditDialogBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final MaterialButton positiveButton;

  @NonNull
  public final MaterialButton negativeButton;

  /**
   * Typed as CornerEditText, so the view with id inputField must be that class or a subclass;
   * otherwise assigning the generic lookup result throws ClassCastException.
   */
  @NonNull
  public final CornerEditText inputField;

  @NonNull
  public final LinearLayoutCompat buttonContainer;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView hintView;

  @NonNull
  public final TextView errorView;

  private EditDialogBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull MaterialButton positiveButton, @NonNull MaterialButton negativeButton,
      @NonNull CornerEditText inputField, @NonNull LinearLayoutCompat buttonContainer,
      @NonNull TextView titleView, @NonNull TextView hintView, @NonNull TextView errorView) {
    this.rootView = rootView;
    this.positiveButton = positiveButton;
    this.negativeButton = negativeButton;
    this.inputField = inputField;
    this.buttonContainer = buttonContainer;
    this.titleView = titleView;
    this.hintView = hintView;
    this.errorView = errorView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static EditDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, giving a detached tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to addView below so this call
    // keeps returning the dialog root.
    View root = inflater.inflate(R.layout.edit_dialog, parent, false);
    // With attachToParent true the parent must be non-null, as addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditDialogBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the first missing one can be reported by name.
    int id;
    // Each null result jumps past the return to the throw, so once one id is missing no later id
    // is checked.
    missingId: {
      id = R.id.positiveButton;
      MaterialButton positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      id = R.id.negativeButton;
      MaterialButton negativeButton = ViewBindings.findChildViewById(rootView, id);
      if (negativeButton == null) {
        break missingId;
      }

      id = R.id.inputField;
      CornerEditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = R.id.buttonContainer;
      LinearLayoutCompat buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.hintView;
      TextView hintView = ViewBindings.findChildViewById(rootView, id);
      if (hintView == null) {
        break missingId;
      }

      id = R.id.errorView;
      TextView errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      // A root that is not a LinearLayoutCompat throws ClassCastException here, even though all
      // seven children were found.
      return new EditDialogBinding((LinearLayoutCompat) rootView, positiveButton, negativeButton,
          inputField, buttonContainer, titleView, hintView, errorView);
    }
    // For example, with both buttons found and inputField absent, id equals R.id.inputField and
    // the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
