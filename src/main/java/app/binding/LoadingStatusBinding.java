/*
 * Binds the progress_bar_loading_indicator layout: a LinearLayoutCompat root holding a loading
 * indicator and two texts. inflate creates the tree and passes its root to bind. bind checks
 * progress, title_text and detail_text in that order and throws a NullPointerException naming the
 * first one absent; otherwise it returns a holder of final fields.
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

import com.zalsalix.onedrv.onedrive.Utils.LoadingUtils.AVLoadingIndicatorView;
import com.zalsalix.onedrv.onedrive.R;

public final class LoadingStatusBinding {
  /**
   * Typed as LinearLayoutCompat, so getRoot hands callers that type without a cast.
   */
  private final LinearLayoutCompat rootView;

  public final AVLoadingIndicatorView progress;

  public final TextView titleText;

  public final TextView detailText;

  private LoadingStatusBinding(LinearLayoutCompat rootView, AVLoadingIndicatorView progress,
      TextView titleText, TextView detailText) {
    this.rootView = rootView;
    this.progress = progress;
    this.titleText = titleText;
    this.detailText = detailText;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent gives the root the parent's layout params, and false keeps it detached
    // until the addView below. That addView needs a non-null parent.
    View root = inflater.inflate(R.layout.progress_bar_loading_indicator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingStatusBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.progress;
      AVLoadingIndicatorView progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.detail_text;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      // The root must be a LinearLayoutCompat, or this cast throws ClassCastException even after
      // all three lookups succeed.
      return new LoadingStatusBinding((LinearLayoutCompat) rootView, progress, titleText,
          detailText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
