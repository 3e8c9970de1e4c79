/*
 * Binds the web_bottom_bar layout: a RelativeLayout root holding a BottomBar, a content frame, a
 * toolbar row, an included header bound through HeaderBinding and a WebView. inflate builds the
 * tree and defers to bind. bind casts the root first, then resolves the five children in order and
 * throws with the first absent id. The root is exposed both by getRoot and as contentLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;
import com.roughike.bottombar.BottomBar;

public final class WebBottomBarBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The root view itself, not a child.
   */
  @NonNull
  public final RelativeLayout contentLayout;

  @NonNull
  public final BottomBar bottomBar;

  @NonNull
  public final FrameLayout contentFrame;

  /**
   * Filled from id webToolbar; the actions field below comes from id webActions.
   */
  @NonNull
  public final LinearLayoutCompat toolbar;

  @NonNull
  public final HeaderBinding actions;

  @NonNull
  public final WebView webView;

  private WebBottomBarBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout contentLayout, @NonNull BottomBar bottomBar,
      @NonNull FrameLayout contentFrame, @NonNull LinearLayoutCompat toolbar,
      @NonNull HeaderBinding actions, @NonNull WebView webView) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.bottomBar = bottomBar;
    this.contentFrame = contentFrame;
    this.toolbar = toolbar;
    this.actions = actions;
    this.webView = webView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached form: there is no parent for layout params and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WebBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.web_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebBottomBarBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the first missing one can be reported by name.
    int id;
    missingId: {
      // Cast at the start of the block, so a root of another type throws ClassCastException before
      // any child is looked up.
      RelativeLayout contentLayout = (RelativeLayout) rootView;

      id = R.id.bottomBar;
      BottomBar bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.contentFrame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.webToolbar;
      LinearLayoutCompat toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webActions;
      View actions = ViewBindings.findChildViewById(rootView, id);
      if (actions == null) {
        break missingId;
      }
      // Any exception from HeaderBinding.bind leaves this method here, before webView is checked.
      HeaderBinding binding_actions = HeaderBinding.bind(actions);

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // This cast is of the same object already cast above, so it cannot fail at this point.
      return new WebBottomBarBinding((RelativeLayout) rootView, contentLayout, bottomBar,
          contentFrame, toolbar, binding_actions, webView);
    }
    // E.g. with bottomBar and contentFrame found but no webToolbar, id equals R.id.webToolbar and
    // the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
