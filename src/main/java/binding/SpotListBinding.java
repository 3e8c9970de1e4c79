package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import app.binding.LinearIconsTextBinding;
import app.binding.ToolbarBinding;

import com.zalsalix.onedrv.onedrive.R;

/**
 * The spot list screen: the toolbar, the column header row and the list of spots.
 */
public final class SpotListBinding {
  private final LinearLayout rootView;

  public final ToolbarBinding header;

  public final LinearIconsTextBinding columnHeader;

  public final RecyclerView recyclerView;

  private SpotListBinding(LinearLayout rootView, ToolbarBinding header,
      LinearIconsTextBinding columnHeader, RecyclerView recyclerView) {
    this.rootView = rootView;
    this.header = header;
    this.columnHeader = columnHeader;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpotListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.spot_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpotListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.spot_list_header;
      View headerView = ViewBindings.findChildViewById(rootView, id);
      if (headerView == null) {
        break missingId;
      }
      ToolbarBinding header = ToolbarBinding.bind(headerView);

      id = R.id.spot_list_columns;
      View columnsView = ViewBindings.findChildViewById(rootView, id);
      if (columnsView == null) {
        break missingId;
      }
      LinearIconsTextBinding columnHeader = LinearIconsTextBinding.bind(columnsView);

      id = R.id.spot_list_recycler;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new SpotListBinding((LinearLayout) rootView, header, columnHeader, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
