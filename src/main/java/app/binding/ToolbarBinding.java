package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * A header bar with a back button, a title and two buttons on the right (share and help). Offers
 * only bind; the including layout's binding passes the include's root here.
 */
public final class ToolbarBinding {
  private final LinearLayout rootView;

  public final TextView backButton;

  public final TextView title;

  public final TextView shareButton;

  public final TextView helpButton;

  private ToolbarBinding(LinearLayout rootView, TextView backButton, TextView title,
      TextView shareButton, TextView helpButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.title = title;
    this.shareButton = shareButton;
    this.helpButton = helpButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar_back;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar_share;
      TextView shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.toolbar_help;
      TextView helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      return new ToolbarBinding((LinearLayout) rootView, backButton, title, shareButton,
          helpButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
