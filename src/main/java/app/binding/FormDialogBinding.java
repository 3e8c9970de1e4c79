/*
 * Binds the views of dialog_divider_layout: a LinearLayout holding an input field, a scroll view,
 * a title and a message TextView, three CornerButtons and a header panel wrapped in HeaderBinding.
 * inflate builds the layout and delegates to bind. bind resolves the eight views in a fixed order
 * and fails on the first absent one. Callers reach the root through getRoot and the views through
 * the public final fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.CornerEditText;
import com.zalsalix.onedrv.onedrive.R;

/**
 * A wrapper for the view {@code dialog_divider_layout}.
 */
public final class FormDialogBinding {
  /**
   * The view passed to bind, kept private and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CornerEditText inputField;

  @NonNull
  public final HeaderBinding panel;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final CornerButton saveButton;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView messageView;

  @NonNull
  public final CornerButton cancelButton;

  @NonNull
  public final CornerButton confirmButton;

  private FormDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CornerEditText inputField, @NonNull HeaderBinding panel,
      @NonNull ScrollView scrollView, @NonNull CornerButton saveButton,
      @NonNull TextView titleView, @NonNull TextView messageView,
      @NonNull CornerButton cancelButton, @NonNull CornerButton confirmButton) {
    this.rootView = rootView;
    this.inputField = inputField;
    this.panel = panel;
    this.scrollView = scrollView;
    this.saveButton = saveButton;
    this.titleView = titleView;
    this.messageView = messageView;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the returned view the layout root rather than parent. parent still
    // supplies layout params, and the optional attach follows.
    View root = inflater.inflate(R.layout.dialog_divider_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormDialogBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // All eight lookups share this block. Any null jumps to the throw after it, so only the first
    // missing view in this order is reported, even if several are absent.
    missingId: {
      id = R.id.inputField;
      CornerEditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = R.id.panel;
      View panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }
      // The panel is wrapped in a HeaderBinding. Views inside it are not checked by this
      // method, so the message below never names them.
      HeaderBinding binding_panel = HeaderBinding.bind(panel);

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.saveButton;
      CornerButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The field is titleView but the lookup id is dialogTitle, so a failure at this step names
      // dialogTitle.
      id = R.id.dialogTitle;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.messageView;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      CornerButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      CornerButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all views are found. A root of another
      // type throws ClassCastException instead of the missing-view message.
      return new FormDialogBinding((LinearLayout) rootView, inputField, binding_panel, scrollView,
          saveButton, titleView, messageView, cancelButton, confirmButton);
    }
    // Reached only through a break, with id holding the last id assigned. For example, if every
    // other view was found, id is R.id.confirmButton and the message ends in id/confirmButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
