/*
 * Binds item_corner_layout, a ConstraintLayout holding two CornerButtons, a divider View, an
 * ImageView and seven TextViews. The one-argument inflate forwards to the three-argument form with
 * no parent and no attach. That form inflates the layout and hands the root to bind. bind resolves
 * all eleven views in declaration order and throws, naming the first one it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.R;

/**
 * A wrapper for the view <code>item_corner_layout</code>.
 */
public final class ItemCornerActionsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CornerButton primaryButton;

  @NonNull
  public final CornerButton secondaryButton;

  /**
   * Kept as a plain View, so bind accepts any view type under the divider id.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView labelOne;

  @NonNull
  public final TextView labelTwo;

  @NonNull
  public final TextView labelThree;

  @NonNull
  public final TextView labelFour;

  @NonNull
  public final TextView labelFive;

  @NonNull
  public final TextView labelSix;

  @NonNull
  public final TextView labelSeven;

  private ItemCornerActionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull CornerButton primaryButton, @NonNull CornerButton secondaryButton,
      @NonNull View divider, @NonNull ImageView icon, @NonNull TextView labelOne,
      @NonNull TextView labelTwo, @NonNull TextView labelThree, @NonNull TextView labelFour,
      @NonNull TextView labelFive, @NonNull TextView labelSix, @NonNull TextView labelSeven) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.divider = divider;
    this.icon = icon;
    this.labelOne = labelOne;
    this.labelTwo = labelTwo;
    this.labelThree = labelThree;
    this.labelFour = labelFour;
    this.labelFive = labelFive;
    this.labelSix = labelSix;
    this.labelSeven = labelSeven;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCornerActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no parent supplies layout params for the inflated root. false means
    // nothing is attached, so callers add the root themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCornerActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here lets the inflater return the layout root, which bind needs as a ConstraintLayout;
    // the attach is done by the check below.
    View root = inflater.inflate(R.layout.item_corner_layout, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, which needs a non-null parent; the null-parent
      // overload never gets here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCornerActionsBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Each step sets id, looks the view up and breaks on null. The block ends in a return, so the
    // code after it runs only when some view is missing.
    missingId: {
      id = R.id.primaryButton;
      CornerButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondaryButton;
      CornerButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.labelOne;
      TextView labelOne = ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = R.id.labelTwo;
      TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      id = R.id.labelThree;
      TextView labelThree = ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      id = R.id.labelFour;
      TextView labelFour = ViewBindings.findChildViewById(rootView, id);
      if (labelFour == null) {
        break missingId;
      }

      id = R.id.labelFive;
      TextView labelFive = ViewBindings.findChildViewById(rootView, id);
      if (labelFive == null) {
        break missingId;
      }

      id = R.id.labelSix;
      TextView labelSix = ViewBindings.findChildViewById(rootView, id);
      if (labelSix == null) {
        break missingId;
      }

      // This last step assigns titleText to id, so a missing titleText reports id/titleText even
      // though the field is labelSeven.
      id = R.id.titleText;
      TextView labelSeven = ViewBindings.findChildViewById(rootView, id);
      if (labelSeven == null) {
        break missingId;
      }

      // The ConstraintLayout cast happens only after all eleven views are found.
      return new ItemCornerActionsBinding((ConstraintLayout) rootView, primaryButton,
          secondaryButton, divider, icon, labelOne, labelTwo, labelThree, labelFour, labelFive,
          labelSix, labelSeven);
    }
    // getResourceName gives the full resource name of the failing id, which the message appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
