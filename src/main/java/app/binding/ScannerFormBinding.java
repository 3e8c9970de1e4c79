/*
 * Binds the fragment_text_edit layout. The form holds a button, an edit field, an options
 * container, a ZXingScannerView, a switch and an included header. inflate creates the tree and
 * passes the root to bind. bind checks six ids in order and wraps the include found at top_header
 * in a HeaderBinding. It throws on the first id it cannot find. The instance keeps only the view
 * references.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import com.zalsalix.onedrv.onedrive.R;

public final class ScannerFormBinding {
  /**
   * Set from the LinearLayoutCompat cast in bind, so any other root type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final AppCompatEditText inputField;

  @NonNull
  public final LinearLayoutCompat optionsContainer;

  /**
   * The scanner view is only stored here; nothing in this binding starts or stops its camera
   * preview.
   */
  @NonNull
  public final ZXingScannerView scannerView;

  @NonNull
  public final SwitchCompat toggleSwitch;

  @NonNull
  public final HeaderBinding header;

  private ScannerFormBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull MaterialButton actionButton, @NonNull AppCompatEditText inputField,
      @NonNull LinearLayoutCompat optionsContainer, @NonNull ZXingScannerView scannerView,
      @NonNull SwitchCompat toggleSwitch, @NonNull HeaderBinding header) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.inputField = inputField;
    this.optionsContainer = optionsContainer;
    this.scannerView = scannerView;
    this.toggleSwitch = toggleSwitch;
    this.header = header;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ScannerFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent for layout params only. Adding to parent happens afterwards, and a
    // null parent with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_text_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScannerFormBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block with its id set.
    int id;
    missingId: {
      id = R.id.action_button;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // buy_number becomes inputField, check_wrapper optionsContainer, background_preview
      // scannerView and layer toggleSwitch.
      id = R.id.buy_number;
      AppCompatEditText buyNumber = ViewBindings.findChildViewById(rootView, id);
      if (buyNumber == null) {
        break missingId;
      }

      id = R.id.check_wrapper;
      LinearLayoutCompat checkWrapper = ViewBindings.findChildViewById(rootView, id);
      if (checkWrapper == null) {
        break missingId;
      }

      id = R.id.background_preview;
      ZXingScannerView backgroundPreview = ViewBindings.findChildViewById(rootView, id);
      if (backgroundPreview == null) {
        break missingId;
      }

      id = R.id.layer;
      SwitchCompat layer = ViewBindings.findChildViewById(rootView, id);
      if (layer == null) {
        break missingId;
      }

      // The header include has the id top_header, not fragment_header. It is checked last, so
      // HeaderBinding.bind only runs after the other five views are found.
      id = R.id.top_header;
      View topHeader = ViewBindings.findChildViewById(rootView, id);
      if (topHeader == null) {
        break missingId;
      }
      HeaderBinding header = HeaderBinding.bind(topHeader);

      return new ScannerFormBinding((LinearLayoutCompat) rootView, actionButton, buyNumber,
          checkWrapper, backgroundPreview, layer, header);
    }
    // Because the header is checked last, a layout missing both top_header and an earlier view
    // reports the earlier one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
