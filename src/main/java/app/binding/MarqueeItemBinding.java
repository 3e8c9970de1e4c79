package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for one row of the marquee message list: time, text and a button to the message's page.
 */
public final class MarqueeItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView timeView;

  @NonNull
  public final TextView messageView;

  @NonNull
  public final MaterialButton actionButton;

  private MarqueeItemBinding(@NonNull LinearLayout rootView, @NonNull TextView timeView,
      @NonNull TextView messageView, @NonNull MaterialButton actionButton) {
    this.rootView = rootView;
    this.timeView = timeView;
    this.messageView = messageView;
    this.actionButton = actionButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MarqueeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.marquee_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MarqueeItemBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress, so the exception names the first missing view.
    int id;
    missingId: {
      id = R.id.time_view;
      TextView timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }
      id = R.id.message_view;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }
      id = R.id.action_button;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }
      return new MarqueeItemBinding((LinearLayout) rootView, timeView, messageView, actionButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
