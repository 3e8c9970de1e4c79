package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.CornerEditText;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of R.layout.form_screen, whose root is a plain LinearLayout. The constructor is
 * private and reached only from bind, so all twenty-five view fields and the footer binding are
 * non-null once built.
 */
public final class FormScreenBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CornerEditText nameEdit;

  @NonNull
  public final CornerEditText phoneEdit;

  @NonNull
  public final CornerEditText emailEdit;

  @NonNull
  public final CornerEditText addressEdit;

  @NonNull
  public final FlexboxLayout tagsLayout;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final OverlayBinding includeFooter;

  @NonNull
  public final RadioButton firstRadio;

  @NonNull
  public final RadioButton secondRadio;

  @NonNull
  public final RadioButton thirdRadio;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Spinner spinner;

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

  @NonNull
  public final TextView labelEight;

  @NonNull
  public final MaterialButton submitButton;

  @NonNull
  public final TextView labelNine;

  @NonNull
  public final TextView labelTen;

  @NonNull
  public final TextView labelEleven;

  @NonNull
  public final TextView labelTwelve;

  /**
   * Arguments are positional and many share a type. Reordering them, or moving submitButton from
   * between labelEight and labelNine, still compiles but wires views to the wrong fields. Keep
   * this list, the assignments below and the call in bind in the same order.
   */
  private FormScreenBinding(@NonNull LinearLayout rootView, @NonNull CornerEditText nameEdit,
      @NonNull CornerEditText phoneEdit, @NonNull CornerEditText emailEdit,
      @NonNull CornerEditText addressEdit, @NonNull FlexboxLayout tagsLayout,
      @NonNull LinearLayout contentLayout, @NonNull OverlayBinding includeFooter,
      @NonNull RadioButton firstRadio, @NonNull RadioButton secondRadio,
      @NonNull RadioButton thirdRadio, @NonNull ScrollView scrollView, @NonNull Spinner spinner,
      @NonNull TextView labelOne, @NonNull TextView labelTwo, @NonNull TextView labelThree,
      @NonNull TextView labelFour, @NonNull TextView labelFive, @NonNull TextView labelSix,
      @NonNull TextView labelSeven, @NonNull TextView labelEight,
      @NonNull MaterialButton submitButton, @NonNull TextView labelNine,
      @NonNull TextView labelTen, @NonNull TextView labelEleven, @NonNull TextView labelTwelve) {
    this.rootView = rootView;
    this.nameEdit = nameEdit;
    this.phoneEdit = phoneEdit;
    this.emailEdit = emailEdit;
    this.addressEdit = addressEdit;
    this.tagsLayout = tagsLayout;
    this.contentLayout = contentLayout;
    this.includeFooter = includeFooter;
    this.firstRadio = firstRadio;
    this.secondRadio = secondRadio;
    this.thirdRadio = thirdRadio;
    this.scrollView = scrollView;
    this.spinner = spinner;
    this.labelOne = labelOne;
    this.labelTwo = labelTwo;
    this.labelThree = labelThree;
    this.labelFour = labelFour;
    this.labelFive = labelFive;
    this.labelSix = labelSix;
    this.labelSeven = labelSeven;
    this.labelEight = labelEight;
    this.submitButton = submitButton;
    this.labelNine = labelNine;
    this.labelTen = labelTen;
    this.labelEleven = labelEleven;
    this.labelTwelve = labelTwelve;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a root that is not added to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes root the layout root, which bind needs. When
    // attachToParent is true the view is added by hand, and a null parent then throws.
    View root = inflater.inflate(R.layout.form_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormScreenBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups run in this order and stop at the first null. Only that id is reported, so a layout
    // missing several views shows them one at a time.
    missingId: {
      id = R.id.name_edit;
      CornerEditText nameEdit = (CornerEditText) ViewBindings.findChildViewById(rootView, id);
      if (nameEdit == null) {
        break missingId;
      }

      id = R.id.phone_edit;
      CornerEditText phoneEdit = (CornerEditText) ViewBindings.findChildViewById(rootView, id);
      if (phoneEdit == null) {
        break missingId;
      }

      id = R.id.email_edit;
      CornerEditText emailEdit = (CornerEditText) ViewBindings.findChildViewById(rootView, id);
      if (emailEdit == null) {
        break missingId;
      }

      id = R.id.address_edit;
      CornerEditText addressEdit = (CornerEditText) ViewBindings.findChildViewById(rootView, id);
      if (addressEdit == null) {
        break missingId;
      }

      id = R.id.tags_layout;
      FlexboxLayout tagsLayout = (FlexboxLayout) ViewBindings.findChildViewById(rootView, id);
      if (tagsLayout == null) {
        break missingId;
      }

      id = R.id.content_layout;
      LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.include_footer;
      View includeFooter = ViewBindings.findChildViewById(rootView, id);
      if (includeFooter == null) {
        break missingId;
      }
      // Wrapped only after the include root is found.
      OverlayBinding binidng_includeFooter = OverlayBinding.bind(includeFooter);

      id = R.id.form_first_radio;
      RadioButton firstRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (firstRadio == null) {
        break missingId;
      }

      id = R.id.form_second_radio;
      RadioButton secondRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (secondRadio == null) {
        break missingId;
      }

      id = R.id.third_radio;
      RadioButton thirdRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (thirdRadio == null) {
        break missingId;
      }

      id = R.id.form_scroll_view;
      ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.label_one;
      TextView labelOne = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = R.id.label_two;
      TextView labelTwo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      id = R.id.label_three;
      TextView labelThree = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      id = R.id.label_four;
      TextView labelFour = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelFour == null) {
        break missingId;
      }

      id = R.id.label_five;
      TextView labelFive = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelFive == null) {
        break missingId;
      }

      id = R.id.label_six;
      TextView labelSix = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelSix == null) {
        break missingId;
      }

      id = R.id.label_seven;
      TextView labelSeven = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelSeven == null) {
        break missingId;
      }

      id = R.id.label_eight;
      TextView labelEight = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelEight == null) {
        break missingId;
      }

      id = R.id.submit_button;
      MaterialButton submitButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = R.id.label_nine;
      TextView labelNine = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelNine == null) {
        break missingId;
      }

      id = R.id.label_ten;
      TextView labelTen = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelTen == null) {
        break missingId;
      }

      id = R.id.label_eleven;
      TextView labelEleven = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelEleven == null) {
        break missingId;
      }

      id = R.id.label_twelve;
      TextView labelTwelve = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelTwelve == null) {
        break missingId;
      }

      // rootView must be an android.widget.LinearLayout. LinearLayoutCompat, the root type of the
      // other bindings here, does not extend it and would fail this cast.
      return new FormScreenBinding((LinearLayout) rootView, nameEdit, phoneEdit, emailEdit,
          addressEdit, tagsLayout, contentLayout, binidng_includeFooter, firstRadio, secondRadio,
          thirdRadio, scrollView, spinner, labelOne, labelTwo, labelThree, labelFour, labelFive,
          labelSix, labelSeven, labelEight, submitButton, labelNine, labelTen, labelEleven,
          labelTwelve);
    }
    // The message carries the full resource name, in the form package:id/entry, so the missing
    // view can be traced to its layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
