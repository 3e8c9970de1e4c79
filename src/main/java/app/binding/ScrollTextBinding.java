/*
 * Binds the scroll_text layout: a close button, a content row, an included header bound through
 * HeaderBinding, a ScrollView and a message text view under a LinearLayoutCompat root. inflate
 * creates the tree and calls bind. bind resolves the children in a fixed order, throws with the
 * first absent id, and casts the root only after every lookup succeeds.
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.R;

public final class ScrollTextBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Filled from the view with id closeButton, so the field name and the id differ.
   */
  @NonNull
  public final CornerButton cancelButton;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final HeaderBinding actions;

  @NonNull
  public final ScrollView scrollView;

  /**
   * Filled from the view with id scrollMessage.
   */
  @NonNull
  public final TextView messageView;

  private ScrollTextBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull CornerButton cancelButton, @NonNull LinearLayout contentLayout,
      @NonNull HeaderBinding actions, @NonNull ScrollView scrollView,
      @NonNull TextView messageView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.contentLayout = contentLayout;
    this.actions = actions;
    this.scrollView = scrollView;
    this.messageView = messageView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so inflate returns the scroll_text root that bind
    // expects, not parent.
    View root = inflater.inflate(R.layout.scroll_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollTextBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the first missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.closeButton;
      CornerButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.actions;
      // Kept as a plain View because it is only passed on to HeaderBinding.bind.
      View actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }
      // Anything thrown by HeaderBinding.bind leaves this method before scrollView and
      // scrollMessage are looked up.
      HeaderBinding binding_actions = HeaderBinding.bind(actions);

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.scrollMessage;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      return new ScrollTextBinding((LinearLayoutCompat) rootView, cancelButton, contentLayout,
          binding_actions, scrollView, messageView);
    }
    // E.g. if closeButton, contentLayout and actions resolve but scrollView does not, the message
    // names the scrollView id resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
