/*
 * Binds progress_bar_grid_layout, a LinearLayoutCompat holding a RecyclerView and a message
 * TextView. inflate creates the layout and calls bind. bind finds the list first and then the
 * message, and throws naming whichever is absent first.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * A wrapper for the view {@code progress_bar_grid_layout}.
 */
public final class ListEmptyBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView messageView;

  private ListEmptyBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull RecyclerView recyclerView, @NonNull TextView messageView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.messageView = messageView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ListEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the LinearLayoutCompat root for bind. parent, when given,
    // supplies layout params and gets the root attached only on request.
    View root = inflater.inflate(R.layout.progress_bar_grid_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListEmptyBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    missingId: {
      // The list is looked up under gridRecyclerView and the text under emptyMessage; those ids,
      // not the field names, appear in failure messages.
      id = R.id.gridRecyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.emptyMessage;
      TextView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      // The root cast runs after both lookups pass, so a root of another type throws
      // ClassCastException.
      return new ListEmptyBinding((LinearLayoutCompat) rootView, recyclerView, messageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
