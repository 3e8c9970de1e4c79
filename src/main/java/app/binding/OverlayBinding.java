package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * The footer of the registration forms: a link to the terms and the next button. Offers only
 * bind; the including layout's binding passes the include's root here.
 */
public final class OverlayBinding {
  private final LinearLayout rootView;

  public final TextView termsLink;

  public final Button nextButton;

  private OverlayBinding(LinearLayout rootView, TextView termsLink, Button nextButton) {
    this.rootView = rootView;
    this.termsLink = termsLink;
    this.nextButton = nextButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.overlay_terms;
      TextView termsLink = ViewBindings.findChildViewById(rootView, id);
      if (termsLink == null) {
        break missingId;
      }

      id = R.id.overlay_next;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      return new OverlayBinding((LinearLayout) rootView, termsLink, nextButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
