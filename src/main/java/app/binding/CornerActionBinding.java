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

/**
 * Holds the views of the payment alert and fare check pages: the header row, three texts and one button.
 */
public final class CornerActionBinding {
  private final LinearLayout rootView;

  public final Header header;
  public final TextView textOne;
  public final TextView textTwo;
  public final TextView textThree;
  public final TextView actionButton;

  private CornerActionBinding(LinearLayout rootView, Header header, TextView textOne, TextView textTwo, TextView textThree, TextView actionButton) {
    this.rootView = rootView;
    this.header = header;
    this.textOne = textOne;
    this.textTwo = textTwo;
    this.textThree = textThree;
    this.actionButton = actionButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CornerActionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.corner_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CornerActionBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Header header = new Header(find(rootView, R.id.corner_action_header));
    TextView textOne = find(rootView, R.id.corner_action_text_one);
    TextView textTwo = find(rootView, R.id.corner_action_text_two);
    TextView textThree = find(rootView, R.id.corner_action_text_three);
    TextView actionButton = find(rootView, R.id.corner_action_action_button);
    return new CornerActionBinding(root, header, textOne, textTwo, textThree, actionButton);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The header row of the corner_action layout. */
  public static final class Header {
    public final TextView headerButton;
    public final TextView headerText;
    public final TextView textOne;
    public final TextView actionButton;

    Header(View row) {
      headerButton = find(row, R.id.corner_action_header_header_button);
      headerText = find(row, R.id.corner_action_header_header_text);
      textOne = find(row, R.id.corner_action_header_text_one);
      actionButton = find(row, R.id.corner_action_header_action_button);
    }
  }
}
