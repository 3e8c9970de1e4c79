package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of the passenger scan QR page: the QR image and the footer row.
 */
public final class SummaryBinding {
  private final LinearLayout rootView;

  public final Footer footer;
  public final ImageView icon;

  private SummaryBinding(LinearLayout rootView, Footer footer, ImageView icon) {
    this.rootView = rootView;
    this.footer = footer;
    this.icon = icon;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SummaryBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Footer footer = new Footer(find(rootView, R.id.summary_footer));
    ImageView icon = find(rootView, R.id.summary_icon);
    return new SummaryBinding(root, footer, icon);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The footer row of the summary layout. */
  public static final class Footer {
    public final TextView titleText;
    public final LinearLayout container;

    Footer(View row) {
      titleText = find(row, R.id.summary_footer_title_text);
      container = find(row, R.id.summary_footer_container);
    }
  }
}
