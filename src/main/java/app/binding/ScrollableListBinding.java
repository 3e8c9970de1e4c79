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
 * Holds the views of the other payment method page: the header and two grids.
 */
public final class ScrollableListBinding {
  private final LinearLayout rootView;

  public final Header header;
  public final TextView titleText;
  public final RecyclerView firstList;
  public final RecyclerView secondList;

  private ScrollableListBinding(LinearLayout rootView, Header header, TextView titleText, RecyclerView firstList, RecyclerView secondList) {
    this.rootView = rootView;
    this.header = header;
    this.titleText = titleText;
    this.firstList = firstList;
    this.secondList = secondList;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollableListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.scrollable_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollableListBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Header header = new Header(find(rootView, R.id.scrollable_list_header));
    TextView titleText = find(rootView, R.id.scrollable_list_title_text);
    RecyclerView firstList = find(rootView, R.id.scrollable_list_first_list);
    RecyclerView secondList = find(rootView, R.id.scrollable_list_second_list);
    return new ScrollableListBinding(root, header, titleText, firstList, secondList);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The header row of the scrollable_list layout. */
  public static final class Header {
    public final TextView titleText;
    public final LinearLayout container;

    Header(View row) {
      titleText = find(row, R.id.scrollable_list_header_title_text);
      container = find(row, R.id.scrollable_list_header_container);
    }
  }
}
