package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * A result panel: the header bar, two messages, two action buttons and a help label.
 */
public final class ActionPanelBinding {
  private final LinearLayout rootView;

  public final HeaderBinding footer;

  public final TextView labelThree;

  public final TextView labelTwo;

  public final Button rightButton;

  public final Button leftButton;

  public final TextView leftLabel;

  private ActionPanelBinding(LinearLayout rootView, HeaderBinding footer, TextView labelThree,
      TextView labelTwo, Button rightButton, Button leftButton, TextView leftLabel) {
    this.rootView = rootView;
    this.footer = footer;
    this.labelThree = labelThree;
    this.labelTwo = labelTwo;
    this.rightButton = rightButton;
    this.leftButton = leftButton;
    this.leftLabel = leftLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.payment_result_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionPanelBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.action_panel_header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      HeaderBinding footer = HeaderBinding.bind(header);

      id = R.id.action_panel_result;
      TextView labelThree = ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      id = R.id.action_panel_message;
      TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      id = R.id.action_panel_right;
      Button rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.action_panel_left;
      Button leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.action_panel_help;
      TextView leftLabel = ViewBindings.findChildViewById(rootView, id);
      if (leftLabel == null) {
        break missingId;
      }

      return new ActionPanelBinding((LinearLayout) rootView, footer, labelThree, labelTwo,
          rightButton, leftButton, leftLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
