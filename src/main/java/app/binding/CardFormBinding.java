/*
 * Binds the card_form layout to final fields: a ConstraintLayout root holding two cards, two text
 * inputs, three labels, two buttons, a row and a caption. inflate creates the tree and defers to
 * bind, which looks up the eleven children one at a time in a fixed order and throws on the first
 * absent id. The root type is checked only after all lookups succeed, by the cast in the
 * constructor call. Instances are immutable holders; callers read the public fields and getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.zalsalix.onedrv.onedrive.R;

public final class CardFormBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView cardOne;

  @NonNull
  public final MaterialCardView cardTwo;

  @NonNull
  public final EditText firstInput;

  @NonNull
  public final EditText secondInput;

  /**
   * Filled from the view with id actions, so the field name and the layout id differ.
   */
  @NonNull
  public final LinearLayout formLayout;

  @NonNull
  public final TextView labelOne;

  @NonNull
  public final MaterialButton buttonOne;

  @NonNull
  public final TextView labelTwo;

  @NonNull
  public final TextView labelThree;

  @NonNull
  public final MaterialButton buttonTwo;

  /**
   * Filled from the view with id caption.
   */
  @NonNull
  public final TextView footerView;

  private CardFormBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialCardView cardOne,
      @NonNull MaterialCardView cardTwo, @NonNull EditText firstInput,
      @NonNull EditText secondInput, @NonNull LinearLayout formLayout,
      @NonNull TextView labelOne, @NonNull MaterialButton buttonOne,
      @NonNull TextView labelTwo, @NonNull TextView labelThree,
      @NonNull MaterialButton buttonTwo, @NonNull TextView footerView) {
    this.rootView = rootView;
    this.cardOne = cardOne;
    this.cardTwo = cardTwo;
    this.firstInput = firstInput;
    this.secondInput = secondInput;
    this.formLayout = formLayout;
    this.labelOne = labelOne;
    this.buttonOne = buttonOne;
    this.labelTwo = labelTwo;
    this.labelThree = labelThree;
    this.buttonTwo = buttonTwo;
    this.footerView = footerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent, so the root gets no layout params derived from a container
    // and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params; attaching is done separately below so that
    // inflate returns the layout root, not the parent.
    View root = inflater.inflate(R.layout.card_form, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardFormBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the first missing one can be reported by name.
    int id;
    // Each lookup that returns null breaks out of this block to the throw below, so no later
    // lookup runs.
    missingId: {
      id = R.id.cardOne;
      MaterialCardView cardOne = ViewBindings.findChildViewById(rootView, id);
      if (cardOne == null) {
        break missingId;
      }

      id = R.id.cardTwo;
      MaterialCardView cardTwo = ViewBindings.findChildViewById(rootView, id);
      if (cardTwo == null) {
        break missingId;
      }

      id = R.id.firstInput;
      EditText firstInput = ViewBindings.findChildViewById(rootView, id);
      if (firstInput == null) {
        break missingId;
      }

      id = R.id.secondInput;
      EditText secondInput = ViewBindings.findChildViewById(rootView, id);
      if (secondInput == null) {
        break missingId;
      }

      id = R.id.actions;
      LinearLayout formLayout = ViewBindings.findChildViewById(rootView, id);
      if (formLayout == null) {
        break missingId;
      }

      id = R.id.labelOne;
      TextView labelOne = ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = R.id.buttonOne;
      MaterialButton buttonOne = ViewBindings.findChildViewById(rootView, id);
      if (buttonOne == null) {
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

      id = R.id.buttonTwo;
      MaterialButton buttonTwo = ViewBindings.findChildViewById(rootView, id);
      if (buttonTwo == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView footerView = ViewBindings.findChildViewById(rootView, id);
      if (footerView == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only here, after all eleven children were found, so a root
      // of another type fails with ClassCastException rather than the missing-view error.
      return new CardFormBinding((ConstraintLayout) rootView, cardOne, cardTwo, firstInput,
          secondInput, formLayout, labelOne, buttonOne, labelTwo, labelThree, buttonTwo, footerView);
    }
    // For example, if cardOne and cardTwo resolve but firstInput does not, id still equals
    // R.id.firstInput, and getResourceName turns it into the package:id/firstInput form used in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
