/*
 * Binds the corner button panel layout to typed fields. inflate builds the tree, and bind finds
 * the CornerButton and the label TextView, checking action_button before label_text. bind returns
 * a holder whose root and contentLayout are the same LinearLayout. A missing child makes bind
 * throw a NullPointerException naming the first id not found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;
import com.zalsalix.onedrv.onedrive.R;

public final class CornerButtonPanelBinding {
  private final LinearLayout rootView;

  public final CornerButton actionButton;

  /**
   * Same object as the root view, not a separate child; bind fills it from rootView.
   */
  public final LinearLayout contentLayout;

  public final TextView labelText;

  private CornerButtonPanelBinding(LinearLayout rootView, CornerButton actionButton,
      LinearLayout contentLayout, TextView labelText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.contentLayout = contentLayout;
    this.labelText = labelText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CornerButtonPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params and the root is not attached here. With
    // attachToParent true the parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.topview_corner_button_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CornerButtonPanelBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.action_button;
      CornerButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // No lookup happens here because the root itself fills contentLayout. A root that is not a
      // LinearLayout throws ClassCastException before label_text is searched.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.label_text;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      return new CornerButtonPanelBinding((LinearLayout) rootView, actionButton, contentLayout,
          labelText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
