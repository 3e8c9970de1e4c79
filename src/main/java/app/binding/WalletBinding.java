package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import com.zalsalix.onedrv.onedrive.R;

/**
 * Holds the header and the WebView of the wallet screen.
 */
public final class WalletBinding {
  private final LinearLayout rootView;

  public final Header header;
  public final WebView webView;

  private WalletBinding(LinearLayout rootView, Header header, WebView webView) {
    this.rootView = rootView;
    this.header = header;
    this.webView = webView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WalletBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.wallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WalletBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Header header = new Header(find(rootView, R.id.wallet_header));
    WebView webView = find(rootView, R.id.wallet_web_view);
    return new WalletBinding(root, header, webView);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The header row of the wallet layout. */
  public static final class Header {
    public final TextView backButton;
    public final TextView titleView;
    public final TextView chargeButton;

    Header(View row) {
      backButton = find(row, R.id.wallet_header_back_button);
      titleView = find(row, R.id.wallet_header_title_view);
      chargeButton = find(row, R.id.wallet_header_charge_button);
    }
  }
}
