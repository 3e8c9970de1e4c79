/*
 * Binds the recycler_panel2 layout to a nested HeaderBinding for its header and a RecyclerView,
 * under a LinearLayoutCompat root. inflate delegates to bind, which finds both views in order and
 * throws a NullPointerException naming the first missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

public final class RecyclerPanelBinding2 {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final HeaderBinding includedBar;

  @NonNull
  public final RecyclerView recyclerList;

  private RecyclerPanelBinding2(@NonNull LinearLayoutCompat rootView,
      @NonNull HeaderBinding includedBar, @NonNull RecyclerView recyclerList) {
    this.rootView = rootView;
    this.includedBar = includedBar;
    this.recyclerList = recyclerList;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * Always inflated unattached; a true attachToParent with a null parent fails at addView.
   */
  @NonNull
  public static RecyclerPanelBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.recycler_panel2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerPanelBinding2 bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.header;
      // The raw header view is only checked for null here. It is wrapped by HeaderBinding.bind
      // before the list lookup.
      View includedBar = ViewBindings.findChildViewById(rootView, id);
      if (includedBar == null) {
        break missingId;
      }
      // Runs before the RecyclerView lookup, so any exception from HeaderBinding.bind surfaces
      // before a missing list ID could be reported.
      HeaderBinding bindColumns = HeaderBinding.bind(includedBar);

      id = R.id.recycler_panel2_recycler_list;
      RecyclerView recyclerList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerList == null) {
        break missingId;
      }

      return new RecyclerPanelBinding2((LinearLayoutCompat) rootView, bindColumns, recyclerList);
    }
    // Example: if recycler_panel2_recycler_list is absent, the message ends with that ID's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
