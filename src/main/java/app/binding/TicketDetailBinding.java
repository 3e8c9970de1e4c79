package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;

/**
 * A delivery ticket: its number and date, then the caller, pickup, destination and memo sections.
 */
public final class TicketDetailBinding {
  private final LinearLayout rootView;

  public final TextView widText;

  public final TextView createDateText;

  public final TextView callTitleText;

  public final TextView customerCodeText;

  public final TextView callAddressText;

  public final TextView callContactIcon;

  public final TextView callPhoneText;

  public final TextView callCellphoneText;

  public final TextView callNoticeText;

  public final Button barcodeButton;

  public final TextView pickTitleText;

  public final TextView cargoStatusText;

  public final TextView pickAddressText;

  public final TextView reservationDateText;

  public final TextView pickContactIcon;

  public final TextView pickPhoneText;

  public final TextView pickCellphoneText;

  public final TextView pickNoticeText;

  public final TextView destTitleText;

  public final TextView deliverAddressText;

  public final TextView destContactIcon;

  public final TextView destPhoneText;

  public final TextView destCellphoneText;

  public final TextView destNoticeText;

  public final TextView memoTitleText;

  public final TextView memoContentText;

  private TicketDetailBinding(LinearLayout rootView, TextView widText, TextView createDateText, TextView callTitleText, TextView customerCodeText, TextView callAddressText, TextView callContactIcon, TextView callPhoneText, TextView callCellphoneText, TextView callNoticeText, Button barcodeButton, TextView pickTitleText, TextView cargoStatusText, TextView pickAddressText, TextView reservationDateText, TextView pickContactIcon, TextView pickPhoneText, TextView pickCellphoneText, TextView pickNoticeText, TextView destTitleText, TextView deliverAddressText, TextView destContactIcon, TextView destPhoneText, TextView destCellphoneText, TextView destNoticeText, TextView memoTitleText, TextView memoContentText) {
    this.rootView = rootView;
    this.widText = widText;
    this.createDateText = createDateText;
    this.callTitleText = callTitleText;
    this.customerCodeText = customerCodeText;
    this.callAddressText = callAddressText;
    this.callContactIcon = callContactIcon;
    this.callPhoneText = callPhoneText;
    this.callCellphoneText = callCellphoneText;
    this.callNoticeText = callNoticeText;
    this.barcodeButton = barcodeButton;
    this.pickTitleText = pickTitleText;
    this.cargoStatusText = cargoStatusText;
    this.pickAddressText = pickAddressText;
    this.reservationDateText = reservationDateText;
    this.pickContactIcon = pickContactIcon;
    this.pickPhoneText = pickPhoneText;
    this.pickCellphoneText = pickCellphoneText;
    this.pickNoticeText = pickNoticeText;
    this.destTitleText = destTitleText;
    this.deliverAddressText = deliverAddressText;
    this.destContactIcon = destContactIcon;
    this.destPhoneText = destPhoneText;
    this.destCellphoneText = destCellphoneText;
    this.destNoticeText = destNoticeText;
    this.memoTitleText = memoTitleText;
    this.memoContentText = memoContentText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TicketDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ticket_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TicketDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ticket_wid_text;
      TextView widText = ViewBindings.findChildViewById(rootView, id);
      if (widText == null) {
        break missingId;
      }

      id = R.id.ticket_create_date_text;
      TextView createDateText = ViewBindings.findChildViewById(rootView, id);
      if (createDateText == null) {
        break missingId;
      }

      id = R.id.ticket_call_title_text;
      TextView callTitleText = ViewBindings.findChildViewById(rootView, id);
      if (callTitleText == null) {
        break missingId;
      }

      id = R.id.ticket_customer_code_text;
      TextView customerCodeText = ViewBindings.findChildViewById(rootView, id);
      if (customerCodeText == null) {
        break missingId;
      }

      id = R.id.ticket_call_address_text;
      TextView callAddressText = ViewBindings.findChildViewById(rootView, id);
      if (callAddressText == null) {
        break missingId;
      }

      id = R.id.ticket_call_contact_icon;
      TextView callContactIcon = ViewBindings.findChildViewById(rootView, id);
      if (callContactIcon == null) {
        break missingId;
      }

      id = R.id.ticket_call_phone_text;
      TextView callPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (callPhoneText == null) {
        break missingId;
      }

      id = R.id.ticket_call_cellphone_text;
      TextView callCellphoneText = ViewBindings.findChildViewById(rootView, id);
      if (callCellphoneText == null) {
        break missingId;
      }

      id = R.id.ticket_call_notice_text;
      TextView callNoticeText = ViewBindings.findChildViewById(rootView, id);
      if (callNoticeText == null) {
        break missingId;
      }

      id = R.id.ticket_barcode_button;
      Button barcodeButton = ViewBindings.findChildViewById(rootView, id);
      if (barcodeButton == null) {
        break missingId;
      }

      id = R.id.ticket_pick_title_text;
      TextView pickTitleText = ViewBindings.findChildViewById(rootView, id);
      if (pickTitleText == null) {
        break missingId;
      }

      id = R.id.ticket_cargo_status_text;
      TextView cargoStatusText = ViewBindings.findChildViewById(rootView, id);
      if (cargoStatusText == null) {
        break missingId;
      }

      id = R.id.ticket_pick_address_text;
      TextView pickAddressText = ViewBindings.findChildViewById(rootView, id);
      if (pickAddressText == null) {
        break missingId;
      }

      id = R.id.ticket_reservation_date_text;
      TextView reservationDateText = ViewBindings.findChildViewById(rootView, id);
      if (reservationDateText == null) {
        break missingId;
      }

      id = R.id.ticket_pick_contact_icon;
      TextView pickContactIcon = ViewBindings.findChildViewById(rootView, id);
      if (pickContactIcon == null) {
        break missingId;
      }

      id = R.id.ticket_pick_phone_text;
      TextView pickPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (pickPhoneText == null) {
        break missingId;
      }

      id = R.id.ticket_pick_cellphone_text;
      TextView pickCellphoneText = ViewBindings.findChildViewById(rootView, id);
      if (pickCellphoneText == null) {
        break missingId;
      }

      id = R.id.ticket_pick_notice_text;
      TextView pickNoticeText = ViewBindings.findChildViewById(rootView, id);
      if (pickNoticeText == null) {
        break missingId;
      }

      id = R.id.ticket_dest_title_text;
      TextView destTitleText = ViewBindings.findChildViewById(rootView, id);
      if (destTitleText == null) {
        break missingId;
      }

      id = R.id.ticket_deliver_address_text;
      TextView deliverAddressText = ViewBindings.findChildViewById(rootView, id);
      if (deliverAddressText == null) {
        break missingId;
      }

      id = R.id.ticket_dest_contact_icon;
      TextView destContactIcon = ViewBindings.findChildViewById(rootView, id);
      if (destContactIcon == null) {
        break missingId;
      }

      id = R.id.ticket_dest_phone_text;
      TextView destPhoneText = ViewBindings.findChildViewById(rootView, id);
      if (destPhoneText == null) {
        break missingId;
      }

      id = R.id.ticket_dest_cellphone_text;
      TextView destCellphoneText = ViewBindings.findChildViewById(rootView, id);
      if (destCellphoneText == null) {
        break missingId;
      }

      id = R.id.ticket_dest_notice_text;
      TextView destNoticeText = ViewBindings.findChildViewById(rootView, id);
      if (destNoticeText == null) {
        break missingId;
      }

      id = R.id.ticket_memo_title_text;
      TextView memoTitleText = ViewBindings.findChildViewById(rootView, id);
      if (memoTitleText == null) {
        break missingId;
      }

      id = R.id.ticket_memo_content_text;
      TextView memoContentText = ViewBindings.findChildViewById(rootView, id);
      if (memoContentText == null) {
        break missingId;
      }

      return new TicketDetailBinding((LinearLayout) rootView, widText, createDateText, callTitleText, customerCodeText, callAddressText, callContactIcon, callPhoneText, callCellphoneText, callNoticeText, barcodeButton, pickTitleText, cargoStatusText, pickAddressText, reservationDateText, pickContactIcon, pickPhoneText, pickCellphoneText, pickNoticeText, destTitleText, deliverAddressText, destContactIcon, destPhoneText, destCellphoneText, destNoticeText, memoTitleText, memoContentText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
