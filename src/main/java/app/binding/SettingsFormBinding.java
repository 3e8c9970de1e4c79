package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of R.layout.settings_form, whose root is a ConstraintLayout. Only bind creates
 * instances, so every public field is non-null.
 */
public final class SettingsFormBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CornerButton firstButton;

  @NonNull
  public final CornerButton secondButton;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final OverlayBinding includeFooter;

  @NonNull
  public final RadioButton firstRadio;

  @NonNull
  public final RadioButton secondRadio;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final ConstraintLayout layoutSecondary;

  @NonNull
  public final CornerButton actionButton;

  private SettingsFormBinding(@NonNull ConstraintLayout rootView,
      @NonNull CornerButton firstButton, @NonNull CornerButton secondButton,
      @NonNull LinearLayout layout, @NonNull OverlayBinding includeFooter,
      @NonNull RadioButton firstRadio, @NonNull RadioButton secondRadio,
      @NonNull RadioGroup radioGroup, @NonNull ConstraintLayout layoutSecondary,
      @NonNull CornerButton actionButton) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.layout = layout;
    this.includeFooter = includeFooter;
    this.firstRadio = firstRadio;
    this.secondRadio = secondRadio;
    this.radioGroup = radioGroup;
    this.layoutSecondary = layoutSecondary;
    this.actionButton = actionButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root; nothing is added to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the layout root. Adding it by hand then needs a
    // non-null parent, or addView fails with a NullPointerException.
    View root = inflater.inflate(R.layout.settings_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsFormBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    // The first null lookup breaks out of this block, so the exception names that id and the
    // remaining ones are not checked.
    missingId: {
      id = R.id.settings_first_button;
      CornerButton firstButton = (CornerButton) ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      id = R.id.settings_second_button;
      CornerButton secondButton = (CornerButton) ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = R.id.content_layout;
      LinearLayout layout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      // includeFooter is taken from the view with id include_header. Renaming that id in the
      // layout breaks this step.
      id = R.id.include_header;
      View includeFooter = ViewBindings.findChildViewById(rootView, id);
      if (includeFooter == null) {
        break missingId;
      }
      // Wrapped as an OverlayBinding only after the include root is known to exist.
      OverlayBinding binidng_includeFooter = OverlayBinding.bind(includeFooter);

      id = R.id.first_radio;
      RadioButton firstRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (firstRadio == null) {
        break missingId;
      }

      id = R.id.second_radio;
      RadioButton secondRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (secondRadio == null) {
        break missingId;
      }

      id = R.id.radio_group;
      RadioGroup radioGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.layout_secondary;
      ConstraintLayout layoutSecondary = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutSecondary == null) {
        break missingId;
      }

      id = R.id.action_button;
      CornerButton actionButton = (CornerButton) ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout; another root type fails this cast.
      return new SettingsFormBinding((ConstraintLayout) rootView, firstButton, secondButton, layout,
          binidng_includeFooter, firstRadio, secondRadio, radioGroup, layoutSecondary,
          actionButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
