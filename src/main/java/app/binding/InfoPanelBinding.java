package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/** The verification waiting screen: header bar, title and message texts and two buttons. */
public final class InfoPanelBinding {
  private final LinearLayout rootView;

  public final LinearLayout layoutFirst;
  public final HeaderBar headerBar;
  public final TextView textThree;
  public final TextView textFour;
  public final TextView textOne;
  public final TextView textTwo;

  private InfoPanelBinding(LinearLayout rootView, HeaderBar headerBar, TextView textThree, TextView textFour, TextView textOne, TextView textTwo) {
    this.rootView = rootView;
    this.layoutFirst = rootView;
    this.headerBar = headerBar;
    this.textThree = textThree;
    this.textFour = textFour;
    this.textOne = textOne;
    this.textTwo = textTwo;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InfoPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InfoPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.info_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InfoPanelBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    HeaderBar headerBar = new HeaderBar(find(rootView, R.id.info_panel_header_bar));
    TextView textThree = find(rootView, R.id.info_panel_text_three);
    TextView textFour = find(rootView, R.id.info_panel_text_four);
    TextView textOne = find(rootView, R.id.info_panel_text_one);
    TextView textTwo = find(rootView, R.id.info_panel_text_two);
    return new InfoPanelBinding(root, headerBar, textThree, textFour, textOne, textTwo);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The headerBar row of the info_panel layout. */
  public static final class HeaderBar {
    public final TextView title;
    public final TextView actionButton;
    public final TextView rightButton;

    HeaderBar(View row) {
      title = find(row, R.id.info_panel_header_bar_title);
      actionButton = find(row, R.id.info_panel_header_bar_action_button);
      rightButton = find(row, R.id.info_panel_header_bar_right_button);
    }
  }
}
