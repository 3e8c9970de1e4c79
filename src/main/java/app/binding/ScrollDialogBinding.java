/*
 * Binds the scroll_dialog layout: two CornerButtons, an included view bound through HeaderBinding,
 * a ScrollView and a text view under a LinearLayoutCompat root. inflate builds the tree and hands
 * it to bind, which resolves the children in order and reports the first absent id. The actions
 * child is wrapped in its own binding object rather than stored as a plain view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.R;

public final class ScrollDialogBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final CornerButton cancelButton;

  @NonNull
  public final CornerButton confirmButton;

  /**
   * A HeaderBinding made from the view with id actions, not that view itself.
   */
  @NonNull
  public final HeaderBinding actions;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView messageView;

  private ScrollDialogBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull CornerButton cancelButton, @NonNull CornerButton confirmButton,
      @NonNull HeaderBinding actions, @NonNull ScrollView scrollView,
      @NonNull TextView messageView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.actions = actions;
    this.scrollView = scrollView;
    this.messageView = messageView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * Only a three-argument inflate exists; when attachToParent is true, the parent must be
   * non-null.
   */
  @NonNull
  public static ScrollDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.scroll_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollDialogBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the first missing one can be reported by name.
    int id;
    missingId: {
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

      id = R.id.actions;
      // Looked up as a plain View because it is passed to HeaderBinding.bind rather than stored
      // directly.
      View actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }
      // Runs before scrollView and messageView are checked, so any exception from
      // HeaderBinding.bind leaves this method before those lookups.
      HeaderBinding binding_actions = HeaderBinding.bind(actions);

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.messageView;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      return new ScrollDialogBinding((LinearLayoutCompat) rootView, cancelButton, confirmButton,
          binding_actions, scrollView, messageView);
    }
    // id is the last one assigned before the break; e.g. with both buttons and actions present but
    // no scrollView, the scrollView id is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
