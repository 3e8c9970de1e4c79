/*
 * Binds the photo_loading layout, under a ConstraintLayout root, to a material button, a thumbnail
 * image, an AVLoadingIndicatorView and a zoomable PhotoView. inflate creates the tree and passes
 * it to bind. bind resolves all four IDs in order and returns the binding, or throws a
 * NullPointerException that names the first missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.LoadingUtils.AVLoadingIndicatorView;

public final class PhotoLoadingBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final ImageView thumbnailImage;

  @NonNull
  public final AVLoadingIndicatorView loadingIndicator;

  /**
   * Comes from the PhotoView library, and bind casts the found view to that class.
   */
  @NonNull
  public final PhotoView photoView;

  private PhotoLoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton actionButton, @NonNull ImageView thumbnailImage,
      @NonNull AVLoadingIndicatorView loadingIndicator, @NonNull PhotoView photoView) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.thumbnailImage = thumbnailImage;
    this.loadingIndicator = loadingIndicator;
    this.photoView = photoView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The root is inflated unattached and added to parent only when attachToParent is true, so
   * parent must not be null in that case.
   */
  @NonNull
  public static PhotoLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.photo_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoLoadingBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block early skips construction entirely, so callers never receive a partially
    // filled binding.
    missingId: {
      id = R.id.photo_loading_action_button;
      MaterialButton actionButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.photo_loading_thumbnail_image;
      ImageView thumbnailImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImage == null) {
        break missingId;
      }

      // Uses the same ID as LoadingButtonBinding's indicator. The search is limited to views below
      // this rootView, so the other layout's view is not picked up here.
      id = R.id.loading_button_loading_indicator;
      AVLoadingIndicatorView loadingIndicator = (AVLoadingIndicatorView) ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.photo_loading_photo_view;
      PhotoView photoView = (PhotoView) ViewBindings.findChildViewById(rootView, id);
      if (photoView == null) {
        break missingId;
      }

      return new PhotoLoadingBinding((ConstraintLayout) rootView, actionButton, thumbnailImage,
          loadingIndicator, photoView);
    }
    // Example: if photo_loading_photo_view is missing, id still holds it and the message carries
    // its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
