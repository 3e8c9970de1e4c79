/*
 * Binds the loading_dialog layout to a CornerButton, an AVLoadingIndicatorView and two text views
 * under a LinearLayoutCompat root. Only the three-argument inflate is offered; it builds the tree
 * and calls bind. bind resolves the four children in order, throws on the first missing one, and
 * casts the root last.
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

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.LoadingUtils.AVLoadingIndicatorView;

public final class LoadingDialogBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final CornerButton actionButton;

  @NonNull
  public final AVLoadingIndicatorView loadingIndicator;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView messageView;

  private LoadingDialogBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull CornerButton actionButton, @NonNull AVLoadingIndicatorView loadingIndicator,
      @NonNull TextView titleView, @NonNull TextView messageView) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.loadingIndicator = loadingIndicator;
    this.titleView = titleView;
    this.messageView = messageView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * There is no single-argument overload, so callers pass a parent or null plus an attach flag; a
   * true flag needs a non-null parent.
   */
  @NonNull
  public static LoadingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the return value as the layout root, which bind
    // needs; attaching happens separately below.
    View root = inflater.inflate(R.layout.loading_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingDialogBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the first missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.actionButton;
      CornerButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      AVLoadingIndicatorView loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      // The title and message fields come from ids loadingTitle and loadingMessage, which differ
      // from the field names.
      id = R.id.loadingTitle;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.loadingMessage;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      // The LinearLayoutCompat cast runs after all four lookups, so a wrong root type shows up as
      // ClassCastException, not as a missing view.
      return new LoadingDialogBinding((LinearLayoutCompat) rootView, actionButton,
          loadingIndicator, titleView, messageView);
    }
    // If only actionButton and loadingIndicator resolve, id is R.id.loadingTitle when the break
    // runs, and that name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
