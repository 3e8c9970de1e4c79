package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of the recharge screen: the account, the amount and the three ways to pay.
 */
public final class RechargeBinding {
  private final LinearLayout rootView;

  public final Header header;
  public final TextView accountText;
  public final EditText amountInput;
  public final TextView feeButton;
  public final TextView cardButton;
  public final TextView transferButton;

  private RechargeBinding(LinearLayout rootView, Header header, TextView accountText, EditText amountInput, TextView feeButton, TextView cardButton, TextView transferButton) {
    this.rootView = rootView;
    this.header = header;
    this.accountText = accountText;
    this.amountInput = amountInput;
    this.feeButton = feeButton;
    this.cardButton = cardButton;
    this.transferButton = transferButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RechargeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.recharge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RechargeBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Header header = new Header(find(rootView, R.id.recharge_header));
    TextView accountText = find(rootView, R.id.recharge_account_text);
    EditText amountInput = find(rootView, R.id.recharge_amount_input);
    TextView feeButton = find(rootView, R.id.recharge_fee_button);
    TextView cardButton = find(rootView, R.id.recharge_card_button);
    TextView transferButton = find(rootView, R.id.recharge_transfer_button);
    return new RechargeBinding(root, header, accountText, amountInput, feeButton, cardButton, transferButton);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The header row of the recharge layout. */
  public static final class Header {
    public final TextView backButton;
    public final TextView titleView;

    Header(View row) {
      backButton = find(row, R.id.recharge_header_back_button);
      titleView = find(row, R.id.recharge_header_title_view);
    }
  }
}
