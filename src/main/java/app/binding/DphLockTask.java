package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentContainerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * The locked-destination map dialog: the map, the destination line, and the arrive, navigate and locate buttons.
 */
public final class DphLockTask {
  private final LinearLayout rootView;

  public final FragmentContainerView mapContainer;

  public final TextView infoText;

  public final TextView arriveButton;

  public final TextView navButton;

  public final ImageView locateButton;

  private DphLockTask(LinearLayout rootView, FragmentContainerView mapContainer, TextView infoText, TextView arriveButton, TextView navButton, ImageView locateButton) {
    this.rootView = rootView;
    this.mapContainer = mapContainer;
    this.infoText = infoText;
    this.arriveButton = arriveButton;
    this.navButton = navButton;
    this.locateButton = locateButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DphLockTask inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lock_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DphLockTask bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.lock_map_container;
      FragmentContainerView mapContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapContainer == null) {
        break missingId;
      }

      id = R.id.lock_info;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.lock_arrive;
      TextView arriveButton = ViewBindings.findChildViewById(rootView, id);
      if (arriveButton == null) {
        break missingId;
      }

      id = R.id.lock_nav;
      TextView navButton = ViewBindings.findChildViewById(rootView, id);
      if (navButton == null) {
        break missingId;
      }

      id = R.id.lock_locate;
      ImageView locateButton = ViewBindings.findChildViewById(rootView, id);
      if (locateButton == null) {
        break missingId;
      }

      return new DphLockTask((LinearLayout) rootView, mapContainer, infoText, arriveButton, navButton, locateButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
