/*
 * Binds the topview_scanner_switch_panel layout, whose LinearLayout root holds a ZXing scanner
 * view, a switch and a status text. inflate builds the tree, and bind looks each child up in
 * order: scannerView, toggle, then label_text. bind throws a NullPointerException naming the first
 * absent id. The returned holder exposes the root twice, through getRoot and contentLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import com.zalsalix.onedrv.onedrive.R;

public final class ScannerSwitchBinding {
  private final LinearLayout rootView;

  /**
   * Same view as the root, assigned by cast rather than found by id.
   */
  public final LinearLayout contentLayout;

  public final ZXingScannerView scannerView;

  public final SwitchCompat toggle;

  public final TextView statusText;

  private ScannerSwitchBinding(LinearLayout rootView, LinearLayout contentLayout,
      ZXingScannerView scannerView, SwitchCompat toggle, TextView statusText) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.scannerView = scannerView;
    this.toggle = toggle;
    this.statusText = statusText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScannerSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with the parent only for layout params. With attachToParent true the parent must be
    // non-null.
    View root = inflater.inflate(R.layout.topview_scanner_switch_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScannerSwitchBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException before any missing-view error can be reported.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.scannerView;
      ZXingScannerView scannerView = ViewBindings.findChildViewById(rootView, id);
      if (scannerView == null) {
        break missingId;
      }

      id = R.id.toggle;
      SwitchCompat toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // statusText is looked up under the label_text id.
      id = R.id.label_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      return new ScannerSwitchBinding((LinearLayout) rootView, contentLayout, scannerView, toggle,
          statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
