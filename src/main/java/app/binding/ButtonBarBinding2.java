/*
 * Gives typed access to the views of dialog_button_bar_themed_layout: a LinearLayout root, a
 * header panel wrapped in HeaderBinding, and two MaterialButtons. inflate creates the layout and
 * passes its root to bind. bind looks up every view before it builds the binding, so a returned
 * binding has all fields set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.R;

/**
 * A wrapper for the view {@code dialog_button_bar_themed_layout}.
 */
public final class ButtonBarBinding2 {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HeaderBinding panel;

  @NonNull
  public final MaterialButton positiveButton;

  @NonNull
  public final MaterialButton negativeButton;

  private ButtonBarBinding2(@NonNull LinearLayout rootView, @NonNull HeaderBinding panel,
      @NonNull MaterialButton positiveButton, @NonNull MaterialButton negativeButton) {
    this.rootView = rootView;
    this.panel = panel;
    this.positiveButton = positiveButton;
    this.negativeButton = negativeButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonBarBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout's own root and uses parent only for
    // layout params, so bind always receives that root; any attaching is done separately below.
    View root = inflater.inflate(R.layout.dialog_button_bar_themed_layout, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonBarBinding2 bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Each lookup stores its id first. A null breaks out of this block to the throw below, with id
    // still naming the view that failed, and later views are not looked up.
    missingId: {
      id = R.id.panel;
      View panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }
      // Views inside the panel are resolved by HeaderBinding.bind, not by the checks in this
      // method.
      HeaderBinding binding_panel = HeaderBinding.bind(panel);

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

      return new ButtonBarBinding2((LinearLayout) rootView, binding_panel, positiveButton,
          negativeButton);
    }
    // For example, if negativeButton is absent, the message ends with the resource name
    // id/negativeButton, as given by getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
