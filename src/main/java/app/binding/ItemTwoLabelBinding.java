/*
 * Binds a LinearLayout with two TextViews found under primaryText and secondaryText. Only bind is
 * offered, so callers supply a view that is already inflated. The root is stored both as rootView
 * and as contentLayout.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * A wrapper for a view with two labels.
 */
public final class ItemTwoLabelBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final TextView subtitleView;

  private ItemTwoLabelBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull TextView titleView,
      @NonNull TextView subtitleView) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
  }

  @NonNull
  public static ItemTwoLabelBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    missingId: {
      // No lookup is done here: the root itself becomes contentLayout. A root that is not a
      // LinearLayout throws ClassCastException before any text lookup.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.primaryText;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.secondaryText;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      return new ItemTwoLabelBinding((LinearLayout) rootView, contentLayout, titleView,
          subtitleView);
    }
    // id can only be primaryText or secondaryText here, since the cast above never breaks out of
    // the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
