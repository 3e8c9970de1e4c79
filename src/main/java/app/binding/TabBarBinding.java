package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * The zone map screen's header (title and refresh) and its three tabs: map, queue and nearby.
 * Offers only bind; ZoneMapFragment inflates R.layout.tab_bar itself.
 */
public final class TabBarBinding {
  private final LinearLayout rootView;

  public final TextView headerText;

  public final TextView headerIcon;

  public final TextView mapTab;

  public final TextView queueTab;

  public final TextView nearbyTab;

  private TabBarBinding(LinearLayout rootView, TextView headerText, TextView headerIcon,
      TextView mapTab, TextView queueTab, TextView nearbyTab) {
    this.rootView = rootView;
    this.headerText = headerText;
    this.headerIcon = headerIcon;
    this.mapTab = mapTab;
    this.queueTab = queueTab;
    this.nearbyTab = nearbyTab;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabBarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.headerText;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.headerIcon;
      TextView headerIcon = ViewBindings.findChildViewById(rootView, id);
      if (headerIcon == null) {
        break missingId;
      }

      id = R.id.mapTab;
      TextView mapTab = ViewBindings.findChildViewById(rootView, id);
      if (mapTab == null) {
        break missingId;
      }

      id = R.id.queueTab;
      TextView queueTab = ViewBindings.findChildViewById(rootView, id);
      if (queueTab == null) {
        break missingId;
      }

      id = R.id.nearbyTab;
      TextView nearbyTab = ViewBindings.findChildViewById(rootView, id);
      if (nearbyTab == null) {
        break missingId;
      }

      return new TabBarBinding((LinearLayout) rootView, headerText, headerIcon, mapTab, queueTab,
          nearbyTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
