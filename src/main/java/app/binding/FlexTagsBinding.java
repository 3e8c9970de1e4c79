package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.zalsalix.onedrv.onedrive.R;

/**
 * The site header (R.layout.merge_site_header, which ZoneStatusFragment also inflates and reads
 * by id): the site name, the site picker, the next command's button and the wrapping row of
 * status tags.
 */
public final class FlexTagsBinding {
  private final LinearLayout rootView;

  public final TextView labelThree;

  public final TextView labelTwo;

  public final TextView labelOne;

  public final FlexboxLayout tagsLayout;

  private FlexTagsBinding(LinearLayout rootView, TextView labelThree, TextView labelTwo,
      TextView labelOne, FlexboxLayout tagsLayout) {
    this.rootView = rootView;
    this.labelThree = labelThree;
    this.labelTwo = labelTwo;
    this.labelOne = labelOne;
    this.tagsLayout = tagsLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FlexTagsBinding inflate(@NonNull LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.merge_site_header, null, false));
  }

  @NonNull
  public static FlexTagsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.title_text;
      TextView labelThree = ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      id = R.id.site_picker_text;
      TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      id = R.id.msg_text;
      TextView labelOne = ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = R.id.tags_layout;
      FlexboxLayout tagsLayout = ViewBindings.findChildViewById(rootView, id);
      if (tagsLayout == null) {
        break missingId;
      }

      return new FlexTagsBinding((LinearLayout) rootView, labelThree, labelTwo, labelOne,
          tagsLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
