/*
 * Inflates or wraps the image_pair layout and keeps typed references to two image views and two
 * labels under a LinearLayoutCompat root. inflate delegates to bind. bind returns an instance only
 * if all four IDs are found below the root; otherwise it throws with the name of the first one
 * missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class ImagePairBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ImageView leftImage;

  @NonNull
  public final ImageView rightImage;

  @NonNull
  public final TextView leftLabel;

  @NonNull
  public final TextView rightLabel;

  private ImagePairBinding(@NonNull LinearLayoutCompat rootView, @NonNull ImageView leftImage,
      @NonNull ImageView rightImage, @NonNull TextView leftLabel, @NonNull TextView rightLabel) {
    this.rootView = rootView;
    this.leftImage = leftImage;
    this.rightImage = rightImage;
    this.leftLabel = leftLabel;
    this.rightLabel = rightLabel;
  }

  @NonNull
  public static ImagePairBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached. The root is added to parent only when attachToParent is true,
    // which then requires a non-null parent.
    View root = inflater.inflate(R.layout.image_pair, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImagePairBinding bind(@NonNull View rootView) {
    // Records the ID under lookup so that the error after the block can name it.
    int id;
    missingId: {
      id = R.id.left_image;
      ImageView leftImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (leftImage == null) {
        break missingId;
      }

      id = R.id.right_image;
      ImageView rightImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (rightImage == null) {
        break missingId;
      }

      id = R.id.left_label;
      TextView leftLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (leftLabel == null) {
        break missingId;
      }

      id = R.id.right_label;
      TextView rightLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rightLabel == null) {
        break missingId;
      }

      // Reached only when all four lookups returned non-null. The root cast fails with
      // ClassCastException if the layout root is not a LinearLayoutCompat.
      return new ImagePairBinding((LinearLayoutCompat) rootView, leftImage, rightImage, leftLabel,
          rightLabel);
    }
    // Example: if right_label is absent, the exception message names right_label's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
