/*
 * Binds the fragment_corner_buttons layout: three CornerButton views, a view included at
 * fragment_header, and two text views. inflate builds the tree and calls bind. bind resolves the
 * ids one by one and wraps the include in a HeaderBinding. It throws a NullPointerException naming
 * the first id that is absent. The resulting object holds only these view references and keeps no
 * other state.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.CornerButton;

import com.zalsalix.onedrv.onedrive.R;

public final class CornerButtonsBinding {
  /**
   * Filled from the LinearLayoutCompat cast in bind; any other root type fails there with
   * ClassCastException.
   */
  private final LinearLayoutCompat rootView;

  public final CornerButton firstButton;

  public final CornerButton secondButton;

  public final CornerButton thirdButton;

  public final HeaderBinding header;

  public final TextView titleView;

  public final TextView subtitleView;

  private CornerButtonsBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull CornerButton firstButton, @NonNull CornerButton secondButton,
      @NonNull CornerButton thirdButton, @NonNull HeaderBinding header,
      @NonNull TextView titleView, @NonNull TextView subtitleView) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.header = header;
    this.titleView = titleView;
    this.subtitleView = subtitleView;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static CornerButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater only uses parent for layout params. Whether the
    // view is actually added depends on attachToParent alone, and a null parent with true throws
    // at addView.
    View root = inflater.inflate(R.layout.fragment_corner_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CornerButtonsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      // The three buttons are checked left, mid, right. If btn_mid and title are both absent, the
      // message names btn_mid because it comes first.
      id = R.id.btn_left;
      CornerButton btnLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btn_mid;
      CornerButton btnMid = ViewBindings.findChildViewById(rootView, id);
      if (btnMid == null) {
        break missingId;
      }

      id = R.id.btn_right;
      CornerButton btnRight = ViewBindings.findChildViewById(rootView, id);
      if (btnRight == null) {
        break missingId;
      }

      id = R.id.fragment_header;
      // The include is found by its own id and handed to HeaderBinding.bind, so its inner views
      // are resolved here, before title and title_p are checked.
      View fragmentHeader = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHeader == null) {
        break missingId;
      }
      HeaderBinding header = HeaderBinding.bind(fragmentHeader);

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_p;
      TextView titleP = ViewBindings.findChildViewById(rootView, id);
      if (titleP == null) {
        break missingId;
      }

      // Position decides the fields: btn_left becomes firstButton, btn_mid secondButton, btn_right
      // thirdButton, title titleView and title_p subtitleView.
      return new CornerButtonsBinding((LinearLayoutCompat) rootView, btnLeft, btnMid, btnRight,
          header, title, titleP);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
