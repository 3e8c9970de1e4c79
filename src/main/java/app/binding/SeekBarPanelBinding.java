package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * The forecast time panel: a title, a seek bar over the hours and the two weighted spacers of the
 * hour scale below it.
 */
public final class SeekBarPanelBinding {
  private final LinearLayout rootView;

  public final TextView titleText;

  public final SeekBar seekBar;

  public final LinearLayout layoutSecond;

  public final LinearLayout layoutThird;

  private SeekBarPanelBinding(LinearLayout rootView, TextView titleText, SeekBar seekBar,
      LinearLayout layoutSecond, LinearLayout layoutThird) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.seekBar = seekBar;
    this.layoutSecond = layoutSecond;
    this.layoutThird = layoutThird;
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static SeekBarPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.seek_bar_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SeekBarPanelBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.seek_bar_panel_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.seek_bar_panel_seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.seek_bar_panel_second;
      LinearLayout layoutSecond = ViewBindings.findChildViewById(rootView, id);
      if (layoutSecond == null) {
        break missingId;
      }

      id = R.id.seek_bar_panel_third;
      LinearLayout layoutThird = ViewBindings.findChildViewById(rootView, id);
      if (layoutThird == null) {
        break missingId;
      }

      return new SeekBarPanelBinding((LinearLayout) rootView, titleText, seekBar, layoutSecond,
          layoutThird);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
