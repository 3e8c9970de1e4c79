package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/** The trip rating page: header row, rating bar, comment and the submit, report and call buttons. */
public final class RatingBinding {
  private final LinearLayout rootView;

  public final Header header;
  public final TextView titleText;
  public final TextView infoText;
  public final TextView ratingPromptText;
  public final RatingBar ratingBar;
  public final EditText commentInput;
  public final TextView submitButton;
  public final TextView reportButton;
  public final TextView callButton;

  private RatingBinding(LinearLayout rootView, Header header, TextView titleText, TextView infoText, TextView ratingPromptText, RatingBar ratingBar, EditText commentInput, TextView submitButton, TextView reportButton, TextView callButton) {
    this.rootView = rootView;
    this.header = header;
    this.titleText = titleText;
    this.infoText = infoText;
    this.ratingPromptText = ratingPromptText;
    this.ratingBar = ratingBar;
    this.commentInput = commentInput;
    this.submitButton = submitButton;
    this.reportButton = reportButton;
    this.callButton = callButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RatingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.rating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatingBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Header header = new Header(find(rootView, R.id.rating_header));
    TextView titleText = find(rootView, R.id.rating_title_text);
    TextView infoText = find(rootView, R.id.rating_info_text);
    TextView ratingPromptText = find(rootView, R.id.rating_rating_prompt_text);
    RatingBar ratingBar = find(rootView, R.id.rating_rating_bar);
    EditText commentInput = find(rootView, R.id.rating_comment_input);
    TextView submitButton = find(rootView, R.id.rating_submit_button);
    TextView reportButton = find(rootView, R.id.rating_report_button);
    TextView callButton = find(rootView, R.id.rating_call_button);
    return new RatingBinding(root, header, titleText, infoText, ratingPromptText, ratingBar, commentInput, submitButton, reportButton, callButton);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The header row of the rating layout. */
  public static final class Header {
    public final TextView leftButton;
    public final TextView titleText;
    public final TextView rightButton;

    Header(View row) {
      leftButton = find(row, R.id.rating_header_left_button);
      titleText = find(row, R.id.rating_header_title_text);
      rightButton = find(row, R.id.rating_header_right_button);
    }
  }
}
