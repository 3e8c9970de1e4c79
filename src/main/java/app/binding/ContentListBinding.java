package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of the driver QR page: the QR card, its texts, a list and the footer row.
 */
public final class ContentListBinding {
  private final LinearLayout rootView;

  public final Footer footer;
  public final LinearLayout container;
  public final ImageView avatar;
  public final TextView titleText;
  public final TextView subtitleText;
  public final TextView detailText;
  public final TextView statusText;
  public final RecyclerView list;

  private ContentListBinding(LinearLayout rootView, Footer footer, LinearLayout container, ImageView avatar, TextView titleText, TextView subtitleText, TextView detailText, TextView statusText, RecyclerView list) {
    this.rootView = rootView;
    this.footer = footer;
    this.container = container;
    this.avatar = avatar;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.detailText = detailText;
    this.statusText = statusText;
    this.list = list;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.content_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentListBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Footer footer = new Footer(find(rootView, R.id.content_list_footer));
    LinearLayout container = find(rootView, R.id.content_list_container);
    ImageView avatar = find(rootView, R.id.content_list_avatar);
    TextView titleText = find(rootView, R.id.content_list_title_text);
    TextView subtitleText = find(rootView, R.id.content_list_subtitle_text);
    TextView detailText = find(rootView, R.id.content_list_detail_text);
    TextView statusText = find(rootView, R.id.content_list_status_text);
    RecyclerView list = find(rootView, R.id.content_list_list);
    return new ContentListBinding(root, footer, container, avatar, titleText, subtitleText, detailText, statusText, list);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The footer row of the content_list layout. */
  public static final class Footer {
    public final TextView textOne;
    public final TextView actionButton;

    Footer(View row) {
      textOne = find(row, R.id.content_list_footer_text_one);
      actionButton = find(row, R.id.content_list_footer_action_button);
    }
  }
}
