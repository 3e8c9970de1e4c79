/*
 * Binds the panel_order layout: a container, an included header, two text views and a WebView.
 * inflate builds the tree and calls bind. bind checks five ids in order, wrapping the include at
 * fragment_header in a HeaderBinding. It throws a NullPointerException that names the first id it
 * cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class WebPanelBinding {
  /**
   * bind casts its argument to LinearLayoutCompat, so a layout with another root type fails before
   * construction.
   */
  private final LinearLayoutCompat rootView;

  /**
   * The view with id container; the generic lookup casts it to LinearLayoutCompat, so a view of
   * another type there throws ClassCastException.
   */
  public final LinearLayoutCompat contentContainer;

  public final HeaderBinding header;

  public final TextView titleView;

  public final TextView subtitleView;

  public final WebView webView;

  private WebPanelBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull LinearLayoutCompat contentContainer, @NonNull HeaderBinding header,
      @NonNull TextView titleView, @NonNull TextView subtitleView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.header = header;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
    this.webView = webView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static WebPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent for layout params only. Attaching is a separate addView, which
    // throws NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.panel_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebPanelBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      id = R.id.container;
      LinearLayoutCompat container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.fragment_header;
      View fragmentHeader = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHeader == null) {
        break missingId;
      }
      HeaderBinding header = HeaderBinding.bind(fragmentHeader);

      // order_length becomes titleView and msg becomes subtitleView, by their position in the
      // constructor call.
      id = R.id.order_length;
      TextView orderLength = ViewBindings.findChildViewById(rootView, id);
      if (orderLength == null) {
        break missingId;
      }

      id = R.id.msg;
      TextView msg = ViewBindings.findChildViewById(rootView, id);
      if (msg == null) {
        break missingId;
      }

      // The WebView is checked last, so any earlier absent view is reported instead of it.
      id = R.id.panel_text;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new WebPanelBinding((LinearLayoutCompat) rootView, container, header, orderLength,
          msg, webView);
    }
    // Every path out of the labeled block without a return reaches this throw, so bind never
    // returns null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
