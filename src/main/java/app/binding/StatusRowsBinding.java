package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.UtilsDphWorkState;

/**
 * Binding for the work-state popup: four state rows (off with do-not-disturb, off with push, rest,
 * waiting for orders) under a LinearLayout root.
 */
public final class StatusRowsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final UtilsDphWorkState stateOne;

  @NonNull
  public final UtilsDphWorkState stateTwo;

  @NonNull
  public final UtilsDphWorkState stateThree;

  @NonNull
  public final UtilsDphWorkState stateFour;

  private StatusRowsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.stateOne = rootView.findViewById(R.id.state_one);
    this.stateTwo = rootView.findViewById(R.id.state_two);
    this.stateThree = rootView.findViewById(R.id.state_three);
    this.stateFour = rootView.findViewById(R.id.state_four);
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StatusRowsBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.status_rows, null, false);
    return new StatusRowsBinding((LinearLayout) root);
  }
}
