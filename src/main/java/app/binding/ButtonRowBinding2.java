/*
 * Binds the button_row2 layout, whose root is a LinearLayoutCompat, to typed fields for two
 * material buttons, an option row, three text views and a nested HeaderBinding. inflate creates
 * the view tree and delegates to bind. bind resolves each ID in order and builds the object only
 * when all of them are found; otherwise it throws with the name of the first missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import com.zalsalix.onedrv.onedrive.R;

public final class ButtonRowBinding2 {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final LinearLayoutCompat optionLayout;

  /**
   * A nested binding produced by passing the view found under R.id.header to HeaderBinding.bind,
   * rather than the raw view itself.
   */
  @NonNull
  public final HeaderBinding includedBar;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView hintText;

  private ButtonRowBinding2(@NonNull LinearLayoutCompat rootView,
      @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton,
      @NonNull LinearLayoutCompat optionLayout, @NonNull HeaderBinding includedBar,
      @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull TextView hintText) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.optionLayout = optionLayout;
    this.includedBar = includedBar;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.hintText = hintText;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * The view is inflated unattached and added manually only when attachToParent is true. A null
   * parent combined with true therefore fails at addView.
   */
  @NonNull
  public static ButtonRowBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_row2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonRowBinding2 bind(@NonNull View rootView) {
    // Updated before every lookup, so when the block is left early it holds the ID that was not
    // found.
    int id;
    missingId: {
      id = R.id.primary_button;
      MaterialButton primaryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondary_button;
      MaterialButton secondaryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.option_layout;
      LinearLayoutCompat optionLayout = (LinearLayoutCompat) ViewBindings.findChildViewById(rootView, id);
      if (optionLayout == null) {
        break missingId;
      }

      id = R.id.header;
      // The header view is checked for null here before it is handed to HeaderBinding.bind.
      View barView = ViewBindings.findChildViewById(rootView, id);
      if (barView == null) {
        break missingId;
      }
      // Runs before the three text lookups, so any exception raised inside HeaderBinding.bind
      // appears before a later missing ID could be reported.
      HeaderBinding bindColumns = HeaderBinding.bind(barView);

      id = R.id.button_row2_title_text;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.button_row2_subtitle_text;
      TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // The field is named hintText but is read from R.id.tip, so search the layout for tip when
      // editing this view.
      id = R.id.tip;
      TextView hintText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      return new ButtonRowBinding2((LinearLayoutCompat) rootView, primaryButton, secondaryButton,
          optionLayout, bindColumns, titleText, subtitleText, hintText);
    }
    // Example: if button_row2_subtitle_text is missing, the message reads "Missing required view
    // with ID: " followed by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
