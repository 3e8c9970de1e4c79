package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.zalsalix.onedrv.onedrive.CornerEditText;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of the meter fare entry screen: the toolbar, the amount with its hint and error, and the three ways on.
 */
public final class FareInputBinding {
  private final LinearLayout rootView;

  public final Toolbar toolbar;
  public final TextView tvHint;
  public final CornerEditText etAmount;
  public final TextView tvError;
  public final TextView btnConfirm;
  public final TextView btnCash;
  public final TextView btnQrCode;

  private FareInputBinding(LinearLayout rootView, Toolbar toolbar, TextView tvHint, CornerEditText etAmount, TextView tvError, TextView btnConfirm, TextView btnCash, TextView btnQrCode) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.tvHint = tvHint;
    this.etAmount = etAmount;
    this.tvError = tvError;
    this.btnConfirm = btnConfirm;
    this.btnCash = btnCash;
    this.btnQrCode = btnQrCode;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FareInputBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fare_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FareInputBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Toolbar toolbar = new Toolbar(find(rootView, R.id.fare_input_toolbar));
    TextView tvHint = find(rootView, R.id.fare_input_tv_hint);
    CornerEditText etAmount = find(rootView, R.id.fare_input_et_amount);
    TextView tvError = find(rootView, R.id.fare_input_tv_error);
    TextView btnConfirm = find(rootView, R.id.fare_input_btn_confirm);
    TextView btnCash = find(rootView, R.id.fare_input_btn_cash);
    TextView btnQrCode = find(rootView, R.id.fare_input_btn_qr_code);
    return new FareInputBinding(root, toolbar, tvHint, etAmount, tvError, btnConfirm, btnCash, btnQrCode);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The toolbar row of the fare_input layout. */
  public static final class Toolbar {
    public final TextView btnBack;
    public final TextView tvTitle;
    public final TextView btnBle;

    Toolbar(View row) {
      btnBack = find(row, R.id.fare_input_toolbar_btn_back);
      tvTitle = find(row, R.id.fare_input_toolbar_tv_title);
      btnBle = find(row, R.id.fare_input_toolbar_btn_ble);
    }
  }
}
