/*
 * Binds the panel_image_text layout: two images and a WebView, with no nested binding. inflate
 * builds the tree and passes the root to bind. bind checks the three ids in order and throws a
 * NullPointerException naming the first one it does not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class ImageWebBinding {
  /**
   * bind casts its argument to LinearLayout, so any other root type throws ClassCastException.
   */
  private final LinearLayout rootView;

  public final ImageView primaryImage;

  public final ImageView secondaryImage;

  public final WebView webView;

  private ImageWebBinding(@NonNull LinearLayout rootView, @NonNull ImageView primaryImage,
      @NonNull ImageView secondaryImage, @NonNull WebView webView) {
    this.rootView = rootView;
    this.primaryImage = primaryImage;
    this.secondaryImage = secondaryImage;
    this.webView = webView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the view is added to it afterwards when
    // attachToParent is true, which fails with a NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.panel_image_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageWebBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      // img_bottom is passed first and becomes primaryImage; img_top becomes secondaryImage.
      id = R.id.img_bottom;
      ImageView primaryImage = ViewBindings.findChildViewById(rootView, id);
      if (primaryImage == null) {
        break missingId;
      }

      id = R.id.img_top;
      ImageView secondaryImage = ViewBindings.findChildViewById(rootView, id);
      if (secondaryImage == null) {
        break missingId;
      }

      // The WebView is only stored; loading content and settings are left to the caller.
      id = R.id.panel_text;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ImageWebBinding((LinearLayout) rootView, primaryImage, secondaryImage, webView);
    }
    // The id kept from the last assignment before the break names the absent view in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
