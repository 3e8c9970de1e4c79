package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * The header bar that many screens include: a back button, a title and an action button on the
 * right. Offers only bind; the including layout's binding passes the include's root here.
 */
public final class HeaderBinding {
  private final LinearLayout rootView;

  public final TextView backButton;

  public final TextView titleText;

  public final TextView actionButton;

  private HeaderBinding(LinearLayout rootView, TextView backButton, TextView titleText,
      TextView actionButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.titleText = titleText;
    this.actionButton = actionButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.header_back;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.header_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.header_action;
      TextView actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      return new HeaderBinding((LinearLayout) rootView, backButton, titleText, actionButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
