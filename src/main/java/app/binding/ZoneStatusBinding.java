package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * The spot status screen: the header bar and its six tabs (home, spot, eTag, wallet, chat, FAQ).
 * The layout also holds the containers ZoneStatusFragment looks up by id.
 */
public final class ZoneStatusBinding {
  private final LinearLayout rootView;

  public final HeaderBinding header;

  public final TextView homeTab;

  public final TextView spotTab;

  public final TextView etagTab;

  public final TextView walletTab;

  public final TextView chatTab;

  public final TextView faqTab;

  private ZoneStatusBinding(LinearLayout rootView, HeaderBinding header, TextView homeTab,
      TextView spotTab, TextView etagTab, TextView walletTab, TextView chatTab, TextView faqTab) {
    this.rootView = rootView;
    this.header = header;
    this.homeTab = homeTab;
    this.spotTab = spotTab;
    this.etagTab = etagTab;
    this.walletTab = walletTab;
    this.chatTab = chatTab;
    this.faqTab = faqTab;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZoneStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.zone_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZoneStatusBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.zone_status_header;
      View headerView = ViewBindings.findChildViewById(rootView, id);
      if (headerView == null) {
        break missingId;
      }
      HeaderBinding header = HeaderBinding.bind(headerView);

      id = R.id.zone_status_home_tab;
      TextView homeTab = ViewBindings.findChildViewById(rootView, id);
      if (homeTab == null) {
        break missingId;
      }

      id = R.id.zone_status_spot_tab;
      TextView spotTab = ViewBindings.findChildViewById(rootView, id);
      if (spotTab == null) {
        break missingId;
      }

      id = R.id.zone_status_etag_tab;
      TextView etagTab = ViewBindings.findChildViewById(rootView, id);
      if (etagTab == null) {
        break missingId;
      }

      id = R.id.zone_status_wallet_tab;
      TextView walletTab = ViewBindings.findChildViewById(rootView, id);
      if (walletTab == null) {
        break missingId;
      }

      id = R.id.zone_status_chat_tab;
      TextView chatTab = ViewBindings.findChildViewById(rootView, id);
      if (chatTab == null) {
        break missingId;
      }

      id = R.id.zone_status_faq_tab;
      TextView faqTab = ViewBindings.findChildViewById(rootView, id);
      if (faqTab == null) {
        break missingId;
      }

      return new ZoneStatusBinding((LinearLayout) rootView, header, homeTab, spotTab, etagTab,
          walletTab, chatTab, faqTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
