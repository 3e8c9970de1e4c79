package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Binding for the ride status card's row of three small choices and one main choice.
 */
public final class ButtonRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton tvSubChoice1;

  @NonNull
  public final MaterialButton tvSubChoice2;

  @NonNull
  public final MaterialButton tvSubChoice3;

  @NonNull
  public final MaterialButton tvMainChoice2;

  private ButtonRowBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton tvSubChoice1,
      @NonNull MaterialButton tvSubChoice2, @NonNull MaterialButton tvSubChoice3,
      @NonNull MaterialButton tvMainChoice2) {
    this.rootView = rootView;
    this.tvSubChoice1 = tvSubChoice1;
    this.tvSubChoice2 = tvSubChoice2;
    this.tvSubChoice3 = tvSubChoice3;
    this.tvMainChoice2 = tvMainChoice2;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.button_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ButtonRowBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress, so the exception names the first missing view.
    int id;
    missingId: {
      id = R.id.tv_sub_choice1;
      MaterialButton sub1 = ViewBindings.findChildViewById(rootView, id);
      if (sub1 == null) {
        break missingId;
      }
      id = R.id.tv_sub_choice2;
      MaterialButton sub2 = ViewBindings.findChildViewById(rootView, id);
      if (sub2 == null) {
        break missingId;
      }
      id = R.id.tv_sub_choice3;
      MaterialButton sub3 = ViewBindings.findChildViewById(rootView, id);
      if (sub3 == null) {
        break missingId;
      }
      id = R.id.tv_main_choice2;
      MaterialButton main2 = ViewBindings.findChildViewById(rootView, id);
      if (main2 == null) {
        break missingId;
      }
      return new ButtonRowBinding((LinearLayout) rootView, sub1, sub2, sub3, main2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
