package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of the QR show page: the QR image, the two options, the caption and the buttons.
 */
public final class SegmentedOptionsBinding {
  private final LinearLayout rootView;

  public final Footer footer;
  public final ImageView icon;
  public final TextView captionText;
  public final RadioGroup optionGroup;
  public final RadioButton firstOption;
  public final RadioButton secondOption;
  public final TextView primaryButton;

  private SegmentedOptionsBinding(LinearLayout rootView, Footer footer, ImageView icon, TextView captionText, RadioGroup optionGroup, RadioButton firstOption, RadioButton secondOption, TextView primaryButton) {
    this.rootView = rootView;
    this.footer = footer;
    this.icon = icon;
    this.captionText = captionText;
    this.optionGroup = optionGroup;
    this.firstOption = firstOption;
    this.secondOption = secondOption;
    this.primaryButton = primaryButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SegmentedOptionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.segmented_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SegmentedOptionsBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Footer footer = new Footer(find(rootView, R.id.segmented_options_footer));
    ImageView icon = find(rootView, R.id.segmented_options_icon);
    TextView captionText = find(rootView, R.id.segmented_options_caption_text);
    RadioGroup optionGroup = find(rootView, R.id.segmented_options_option_group);
    RadioButton firstOption = find(rootView, R.id.segmented_options_first_option);
    RadioButton secondOption = find(rootView, R.id.segmented_options_second_option);
    TextView primaryButton = find(rootView, R.id.segmented_options_primary_button);
    return new SegmentedOptionsBinding(root, footer, icon, captionText, optionGroup, firstOption, secondOption, primaryButton);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The footer row of the segmented_options layout. */
  public static final class Footer {
    public final TextView leftButton;
    public final TextView rightButton;

    Footer(View row) {
      leftButton = find(row, R.id.segmented_options_footer_left_button);
      rightButton = find(row, R.id.segmented_options_footer_right_button);
    }
  }
}
