package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/** A bulletin message's detail: the header bar, the message card and a body for its detail and replies. */
public final class DetailHeaderBinding {
  private final LinearLayout rootView;

  public final HeaderBinding footer;
  public final Header header;
  public final LinearLayout body;

  private DetailHeaderBinding(LinearLayout rootView, HeaderBinding footer, Header header, LinearLayout body) {
    this.rootView = rootView;
    this.footer = footer;
    this.header = header;
    this.body = body;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetailHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.detail_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailHeaderBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    HeaderBinding footer = HeaderBinding.bind(find(rootView, R.id.detail_header_footer));
    Header header = new Header(find(rootView, R.id.detail_header_header));
    LinearLayout body = find(rootView, R.id.detail_header_body);
    return new DetailHeaderBinding(root, footer, header, body);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The header row of the detail_header layout. */
  public static final class Header {
    public final LinearLayout card;
    public final View unreadDot;
    public final TextView titleText;
    public final TextView tagText;
    public final TextView timeText;
    public final CheckBox checkBox;
    public final TextView contentText;

    Header(View row) {
      card = find(row, R.id.detail_header_header_card);
      unreadDot = find(row, R.id.detail_header_header_unread_dot);
      titleText = find(row, R.id.detail_header_header_title_text);
      tagText = find(row, R.id.detail_header_header_tag_text);
      timeText = find(row, R.id.detail_header_header_time_text);
      checkBox = find(row, R.id.detail_header_header_check_box);
      contentText = find(row, R.id.detail_header_header_content_text);
    }
  }
}
