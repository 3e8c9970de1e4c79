/*
 * Binds the segmented_form layout, under a LinearLayoutCompat root, to typed fields for twelve
 * pieces. These are a CornerButton, an image, a content layout, a nested HeaderBinding, two radio
 * buttons, a scroll view, a SegmentedGroup and four text views. inflate builds the tree and hands
 * it to bind. bind looks up each ID in a fixed order and builds the instance only when every
 * lookup succeeds. It stops at the first missing ID and reports it by resource name in a
 * NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;

import com.zalsalix.onedrv.onedrive.R;
import info.hoang8f.android.segmented.SegmentedGroup;

public final class SegmentedFormBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  /**
   * Must be a CornerButton in the layout, because bind casts the found view to that class.
   */
  @NonNull
  public final CornerButton submitButton;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final LinearLayout contentLayout;

  /**
   * A nested binding created by HeaderBinding.bind from the view under R.id.header, not the raw
   * view.
   */
  @NonNull
  public final HeaderBinding includedBar;

  /**
   * firstOption and secondOption are looked up separately from segmentedGroup. bind does not check
   * that they sit inside it.
   */
  @NonNull
  public final RadioButton firstOption;

  @NonNull
  public final RadioButton secondOption;

  @NonNull
  public final ScrollView formScroll;

  /**
   * A view from the segmented-control library, cast directly from the lookup result.
   */
  @NonNull
  public final SegmentedGroup segmentedGroup;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextView footerText;

  private SegmentedFormBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull CornerButton submitButton, @NonNull ImageView iconImage,
      @NonNull LinearLayout contentLayout, @NonNull HeaderBinding includedBar,
      @NonNull RadioButton firstOption, @NonNull RadioButton secondOption,
      @NonNull ScrollView formScroll, @NonNull SegmentedGroup segmentedGroup,
      @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull TextView hintText,
      @NonNull TextView footerText) {
    this.rootView = rootView;
    this.submitButton = submitButton;
    this.iconImage = iconImage;
    this.contentLayout = contentLayout;
    this.includedBar = includedBar;
    this.firstOption = firstOption;
    this.secondOption = secondOption;
    this.formScroll = formScroll;
    this.segmentedGroup = segmentedGroup;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.hintText = hintText;
    this.footerText = footerText;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * When attachToParent is true, addView is called on parent, so parent must be non-null.
   * Otherwise the root is only inflated against it.
   */
  @NonNull
  public static SegmentedFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.segmented_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SegmentedFormBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after an early exit it identifies the missing view.
    int id;
    missingId: {
      id = R.id.submit_button;
      CornerButton submitButton = (CornerButton) ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      // iconImage is read from the ID body_img.
      id = R.id.body_img;
      ImageView iconImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.segmented_form_content_layout;
      LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // The header lookup is fourth in the order. Views after it are not searched if it is
      // missing, so only this ID is reported.
      id = R.id.header;
      View barView = ViewBindings.findChildViewById(rootView, id);
      if (barView == null) {
        break missingId;
      }
      // HeaderBinding.bind runs here, before the radio and text lookups, so any exception it
      // raises comes first.
      HeaderBinding bindColumns = HeaderBinding.bind(barView);

      id = R.id.first_option;
      RadioButton firstOption = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (firstOption == null) {
        break missingId;
      }

      id = R.id.second_option;
      RadioButton secondOption = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (secondOption == null) {
        break missingId;
      }

      id = R.id.form_scroll;
      ScrollView formScroll = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (formScroll == null) {
        break missingId;
      }

      // A view found under this ID but not of type SegmentedGroup raises ClassCastException, not
      // the missing-view error.
      id = R.id.segmented_group;
      SegmentedGroup segmentedGroup = (SegmentedGroup) ViewBindings.findChildViewById(rootView, id);
      if (segmentedGroup == null) {
        break missingId;
      }

      id = R.id.segmented_form_title_text;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.segmented_form_subtitle_text;
      TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.segmented_form_hint_text;
      TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.segmented_form_footer_text;
      TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // Reached only after all twelve lookups returned non-null. The root cast requires a
      // LinearLayoutCompat.
      return new SegmentedFormBinding((LinearLayoutCompat) rootView, submitButton, iconImage,
          contentLayout, bindColumns, firstOption, secondOption, formScroll, segmentedGroup,
          titleText, subtitleText, hintText, footerText);
    }
    // Example: if segmented_form_footer_text alone is missing, every earlier lookup succeeds and
    // the message names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
