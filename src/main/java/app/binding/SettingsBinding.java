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
 * Holds the views of settings_fragment: a toolbar (leave, title, save), then the status text,
 * the feature button and the container the toggles are added to.
 */
public final class SettingsBinding {
  private final LinearLayout rootView;

  public final Toolbar toolbar;

  public final View content;

  public final TextView statusText;

  public final TextView featureButton;

  public final LinearLayout itemContainer;

  /** The toolbar row of settings_fragment. */
  public static final class Toolbar {
    public final TextView leaveButton;

    public final TextView titleText;

    public final TextView saveButton;

    private Toolbar(TextView leaveButton, TextView titleText, TextView saveButton) {
      this.leaveButton = leaveButton;
      this.titleText = titleText;
      this.saveButton = saveButton;
    }
  }

  private SettingsBinding(LinearLayout rootView, Toolbar toolbar, View content,
      TextView statusText, TextView featureButton, LinearLayout itemContainer) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.content = content;
    this.statusText = statusText;
    this.featureButton = featureButton;
    this.itemContainer = itemContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.leave_button;
      TextView leaveButton = ViewBindings.findChildViewById(rootView, id);
      if (leaveButton == null) {
        break missingId;
      }
      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }
      id = R.id.save_button;
      TextView saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }
      id = R.id.content;
      View content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }
      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }
      id = R.id.feature_button;
      TextView featureButton = ViewBindings.findChildViewById(rootView, id);
      if (featureButton == null) {
        break missingId;
      }
      id = R.id.item_container;
      LinearLayout itemContainer = ViewBindings.findChildViewById(rootView, id);
      if (itemContainer == null) {
        break missingId;
      }
      return new SettingsBinding((LinearLayout) rootView,
          new Toolbar(leaveButton, titleText, saveButton), content, statusText, featureButton,
          itemContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
