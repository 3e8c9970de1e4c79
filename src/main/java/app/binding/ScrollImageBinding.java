/*
 * Binds the scroll_image layout, a LinearLayoutCompat root with an ImageView, a ScrollView, two
 * TextViews and an included header. bind resolves the children in order. It passes the header
 * subtree to HeaderBinding.bind and stores the result in the header field, so callers reach the
 * header's views through that nested binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class ScrollImageBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ImageView bodyImg;

  /**
   * Holds the binding for the included header rather than a raw View. bind creates it from the
   * view found by R.id.header.
   */
  @NonNull
  public final HeaderBinding header;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView tip;

  private ScrollImageBinding(@NonNull LinearLayoutCompat rootView, @NonNull ImageView bodyImg,
      @NonNull HeaderBinding header, @NonNull ScrollView scroll, @NonNull TextView text,
      @NonNull TextView tip) {
    this.rootView = rootView;
    this.bodyImg = bodyImg;
    this.header = header;
    this.scroll = scroll;
    this.text = text;
    this.tip = tip;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only this three-argument inflate exists. parent supplies layout params, and addView attaches
    // the root to it only when attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.scroll_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollImageBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    missingId: {
      id = R.id.body_img;
      ImageView bodyImg = ViewBindings.findChildViewById(rootView, id);
      if (bodyImg == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The header is first found as a plain View and then wrapped. This call runs before scroll,
      // text and tip are looked up, so any exception it raises comes before a missing-view report
      // for any of those three.
      HeaderBinding binding_header = HeaderBinding.bind(header);

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.tip;
      TextView tip = ViewBindings.findChildViewById(rootView, id);
      if (tip == null) {
        break missingId;
      }

      return new ScrollImageBinding((LinearLayoutCompat) rootView, bodyImg, binding_header, scroll,
          text, tip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
