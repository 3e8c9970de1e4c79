package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * The test location screen: the header bar, the coordinate input, its error line, four list buttons and the saved locations.
 */
public final class FragmentFakeGpsBinding {
  private final LinearLayout rootView;

  public final HeaderBinding toolbar;

  public final EditText coordinateInput;

  public final TextView errorText;

  public final Button addButton;

  public final Button resetButton;

  public final Button importButton;

  public final Button exportButton;

  public final LinearLayout locationContainer;

  private FragmentFakeGpsBinding(LinearLayout rootView, HeaderBinding toolbar, EditText coordinateInput, TextView errorText, Button addButton, Button resetButton, Button importButton, Button exportButton, LinearLayout locationContainer) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.coordinateInput = coordinateInput;
    this.errorText = errorText;
    this.addButton = addButton;
    this.resetButton = resetButton;
    this.importButton = importButton;
    this.exportButton = exportButton;
    this.locationContainer = locationContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFakeGpsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_fake_gps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFakeGpsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fake_gps_header;
      View toolbarView = ViewBindings.findChildViewById(rootView, id);
      if (toolbarView == null) {
        break missingId;
      }
      HeaderBinding toolbar = HeaderBinding.bind(toolbarView);

      id = R.id.fake_gps_coordinate;
      EditText coordinateInput = ViewBindings.findChildViewById(rootView, id);
      if (coordinateInput == null) {
        break missingId;
      }

      id = R.id.fake_gps_error;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.fake_gps_add;
      Button addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.fake_gps_reset;
      Button resetButton = ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = R.id.fake_gps_import;
      Button importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.fake_gps_export;
      Button exportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.fake_gps_locations;
      LinearLayout locationContainer = ViewBindings.findChildViewById(rootView, id);
      if (locationContainer == null) {
        break missingId;
      }

      return new FragmentFakeGpsBinding((LinearLayout) rootView, toolbar, coordinateInput, errorText, addButton, resetButton, importButton, exportButton, locationContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
