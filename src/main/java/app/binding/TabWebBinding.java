/*
 * Binds the page_tab_web layout: an included toolbar, a TabLayout and a WebView. inflate builds
 * the tree and calls bind. bind wraps the include at fragment_header in a ToolbarBinding, then
 * checks the tab and web views. It throws naming the first absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import com.zalsalix.onedrv.onedrive.R;

public final class TabWebBinding {
  /**
   * bind casts its argument to LinearLayoutCompat, so a different root type fails with
   * ClassCastException.
   */
  private final LinearLayoutCompat rootView;

  public final ToolbarBinding toolbar;

  public final TabLayout tabLayout;

  public final WebView webView;

  private TabWebBinding(@NonNull LinearLayoutCompat rootView, @NonNull ToolbarBinding toolbar,
      @NonNull TabLayout tabLayout, @NonNull WebView webView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.tabLayout = tabLayout;
    this.webView = webView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static TabWebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent only shapes the layout params; a separate addView attaches the root, and it throws
    // NullPointerException when attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.page_tab_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabWebBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      // The include at fragment_header is wrapped in ToolbarBinding, not HeaderBinding, so its
      // views are reached through the toolbar field.
      id = R.id.fragment_header;
      View fragmentHeader = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHeader == null) {
        break missingId;
      }
      ToolbarBinding toolbar = ToolbarBinding.bind(fragmentHeader);

      id = R.id.tab;
      TabLayout tab = ViewBindings.findChildViewById(rootView, id);
      if (tab == null) {
        break missingId;
      }

      // The WebView is the last check; if both tab and panel_text are absent, the message names
      // tab.
      id = R.id.panel_text;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new TabWebBinding((LinearLayoutCompat) rootView, toolbar, tab, webView);
    }
    // getResourceName turns the stored id into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
