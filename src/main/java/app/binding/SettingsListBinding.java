package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for the income page: score title and body, two switches, the guide link and the menu grid.
 */
public final class SettingsListBinding {
  private final LinearLayout rootView;

  public final TextView labelFive;

  public final TextView labelFour;

  public final SwitchCompat firstSwitch;

  public final SwitchCompat secondSwitch;

  public final TextView labelTwo;

  public final RecyclerView list;

  private SettingsListBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.labelFive = rootView.findViewById(R.id.label_five);
    this.labelFour = rootView.findViewById(R.id.label_four);
    this.firstSwitch = rootView.findViewById(R.id.first_switch);
    this.secondSwitch = rootView.findViewById(R.id.second_switch);
    this.labelTwo = rootView.findViewById(R.id.label_two);
    this.list = rootView.findViewById(R.id.list);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static SettingsListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new SettingsListBinding((LinearLayout) root);
  }
}
