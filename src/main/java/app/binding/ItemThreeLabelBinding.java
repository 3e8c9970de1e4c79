/*
 * Binds item_three_label_layout, a LinearLayout with three TextViews and a nested header panel
 * wrapped by HeaderBinding. inflate creates the layout and passes its root to bind. bind resolves
 * the panel first and then the three labels, throwing on the first one it cannot find.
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

import com.zalsalix.onedrv.onedrive.R;

/**
 * A wrapper for the view <code>item_three_label_layout</code>.
 */
public final class ItemThreeLabelBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final HeaderBinding panel;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final TextView thirdLabel;

  private ItemThreeLabelBinding(@NonNull LinearLayout rootView,
      @NonNull HeaderBinding panel, @NonNull TextView firstLabel,
      @NonNull TextView secondLabel, @NonNull TextView thirdLabel) {
    this.rootView = rootView;
    this.panel = panel;
    this.firstLabel = firstLabel;
    this.secondLabel = secondLabel;
    this.thirdLabel = thirdLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemThreeLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached makes the result the layout root rather than parent, so bind gets the
    // LinearLayout it casts.
    View root = inflater.inflate(R.layout.item_three_label_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemThreeLabelBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // A null from any of the four lookups breaks here to the throw, which reports the id set just
    // before that lookup.
    missingId: {
      id = R.id.panel;
      View panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }
      // Views inside the panel are resolved by HeaderBinding.bind. This method's message only
      // names ids it looks up itself.
      HeaderBinding binding_panel = HeaderBinding.bind(panel);

      id = R.id.firstLabel;
      TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = R.id.secondLabel;
      TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = R.id.thirdLabel;
      TextView thirdLabel = ViewBindings.findChildViewById(rootView, id);
      if (thirdLabel == null) {
        break missingId;
      }

      // Built only once all four views exist. The cast of the root to LinearLayout is the last
      // step that can fail.
      return new ItemThreeLabelBinding((LinearLayout) rootView, binding_panel, firstLabel,
          secondLabel, thirdLabel);
    }
    // For example, with the panel and firstLabel present but secondLabel absent, id holds
    // R.id.secondLabel and the message ends in id/secondLabel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
