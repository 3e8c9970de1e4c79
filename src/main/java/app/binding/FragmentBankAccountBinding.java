package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the views of the bank account page.
 */
public final class FragmentBankAccountBinding {
  private final LinearLayout rootView;

  public final TextView accountText;
  public final TextView hintText;
  public final ImageView editIcon;
  public final TextView editButton;
  public final TextView infoButton;
  public final TextView invoiceButton;

  private FragmentBankAccountBinding(LinearLayout rootView, TextView accountText, TextView hintText, ImageView editIcon, TextView editButton, TextView infoButton, TextView invoiceButton) {
    this.rootView = rootView;
    this.accountText = accountText;
    this.hintText = hintText;
    this.editIcon = editIcon;
    this.editButton = editButton;
    this.infoButton = infoButton;
    this.invoiceButton = invoiceButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBankAccountBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_bank_account_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBankAccountBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    TextView accountText = find(rootView, R.id.fragment_bank_account_account_text);
    TextView hintText = find(rootView, R.id.fragment_bank_account_hint_text);
    ImageView editIcon = find(rootView, R.id.fragment_bank_account_edit_icon);
    TextView editButton = find(rootView, R.id.fragment_bank_account_edit_button);
    TextView infoButton = find(rootView, R.id.fragment_bank_account_info_button);
    TextView invoiceButton = find(rootView, R.id.fragment_bank_account_invoice_button);
    return new FragmentBankAccountBinding(root, accountText, hintText, editIcon, editButton, infoButton, invoiceButton);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }
}
