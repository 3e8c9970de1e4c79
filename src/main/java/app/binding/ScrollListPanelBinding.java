package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of the voucher choice page: the header, a grid and three link texts.
 */
public final class ScrollListPanelBinding {
  private final LinearLayout rootView;

  public final Header header;
  public final TextView hintText;
  public final RecyclerView recyclerView;
  public final TextView textFirst;
  public final TextView textSecond;
  public final TextView textThird;

  private ScrollListPanelBinding(LinearLayout rootView, Header header, TextView hintText, RecyclerView recyclerView, TextView textFirst, TextView textSecond, TextView textThird) {
    this.rootView = rootView;
    this.header = header;
    this.hintText = hintText;
    this.recyclerView = recyclerView;
    this.textFirst = textFirst;
    this.textSecond = textSecond;
    this.textThird = textThird;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollListPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.scroll_list_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollListPanelBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Header header = new Header(find(rootView, R.id.scroll_list_panel_header));
    TextView hintText = find(rootView, R.id.scroll_list_panel_hint_text);
    RecyclerView recyclerView = find(rootView, R.id.scroll_list_panel_recycler_view);
    TextView textFirst = find(rootView, R.id.scroll_list_panel_text_first);
    TextView textSecond = find(rootView, R.id.scroll_list_panel_text_second);
    TextView textThird = find(rootView, R.id.scroll_list_panel_text_third);
    return new ScrollListPanelBinding(root, header, hintText, recyclerView, textFirst, textSecond, textThird);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The header row of the scroll_list_panel layout. */
  public static final class Header {
    public final TextView titleText;
    public final LinearLayout container;

    Header(View row) {
      titleText = find(row, R.id.scroll_list_panel_header_title_text);
      container = find(row, R.id.scroll_list_panel_header_container);
    }
  }
}
