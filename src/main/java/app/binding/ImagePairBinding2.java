package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding of image_preview: the picture (rightImage) under a close image (leftImage).
 */
public final class ImagePairBinding2 {
  private final FrameLayout rootView;

  public final ImageView leftImage;

  public final ImageView rightImage;

  private ImagePairBinding2(FrameLayout rootView, ImageView leftImage, ImageView rightImage) {
    this.rootView = rootView;
    this.leftImage = leftImage;
    this.rightImage = rightImage;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImagePairBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImagePairBinding2 bind(@NonNull View rootView) {
    int id = R.id.preview_close;
    ImageView leftImage = ViewBindings.findChildViewById(rootView, id);
    if (leftImage != null) {
      id = R.id.preview_image;
      ImageView rightImage = ViewBindings.findChildViewById(rootView, id);
      if (rightImage != null) {
        return new ImagePairBinding2((FrameLayout) rootView, leftImage, rightImage);
      }
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
