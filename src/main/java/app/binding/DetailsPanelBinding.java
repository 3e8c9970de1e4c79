package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.LoadingUtils.AVLoadingIndicatorView;

/** The license upload screen: toolbar, one card per license, hints, banner and the submit button. */
public final class DetailsPanelBinding {
  private final LinearLayout rootView;

  public final Toolbar toolbar;
  public final TextView tvReviewMessage;
  public final CardView cardDriverLicense;
  public final ImageView ivDriverLicense;
  public final AVLoadingIndicatorView pbDriverLicenseLoading;
  public final TextView tvDriverLicenseHint;
  public final TextView tvDriverLicenseExample;
  public final CardView cardTaxiLicense;
  public final ImageView ivTaxiLicense;
  public final AVLoadingIndicatorView pbTaxiLicenseLoading;
  public final TextView tvTaxiLicenseHint;
  public final TextView tvTaxiLicenseExample;
  public final CardView cardCarLicense;
  public final ImageView ivCarLicense;
  public final AVLoadingIndicatorView pbCarLicenseLoading;
  public final TextView tvCarLicenseHint;
  public final TextView tvCarLicenseExample;
  public final LinearLayout bannerContainer;
  public final TextView btnSubmit;

  private DetailsPanelBinding(LinearLayout rootView, Toolbar toolbar, TextView tvReviewMessage, CardView cardDriverLicense, ImageView ivDriverLicense, AVLoadingIndicatorView pbDriverLicenseLoading, TextView tvDriverLicenseHint, TextView tvDriverLicenseExample, CardView cardTaxiLicense, ImageView ivTaxiLicense, AVLoadingIndicatorView pbTaxiLicenseLoading, TextView tvTaxiLicenseHint, TextView tvTaxiLicenseExample, CardView cardCarLicense, ImageView ivCarLicense, AVLoadingIndicatorView pbCarLicenseLoading, TextView tvCarLicenseHint, TextView tvCarLicenseExample, LinearLayout bannerContainer, TextView btnSubmit) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.tvReviewMessage = tvReviewMessage;
    this.cardDriverLicense = cardDriverLicense;
    this.ivDriverLicense = ivDriverLicense;
    this.pbDriverLicenseLoading = pbDriverLicenseLoading;
    this.tvDriverLicenseHint = tvDriverLicenseHint;
    this.tvDriverLicenseExample = tvDriverLicenseExample;
    this.cardTaxiLicense = cardTaxiLicense;
    this.ivTaxiLicense = ivTaxiLicense;
    this.pbTaxiLicenseLoading = pbTaxiLicenseLoading;
    this.tvTaxiLicenseHint = tvTaxiLicenseHint;
    this.tvTaxiLicenseExample = tvTaxiLicenseExample;
    this.cardCarLicense = cardCarLicense;
    this.ivCarLicense = ivCarLicense;
    this.pbCarLicenseLoading = pbCarLicenseLoading;
    this.tvCarLicenseHint = tvCarLicenseHint;
    this.tvCarLicenseExample = tvCarLicenseExample;
    this.bannerContainer = bannerContainer;
    this.btnSubmit = btnSubmit;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailsPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetailsPanelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.details_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailsPanelBinding bind(@NonNull View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    Toolbar toolbar = new Toolbar(find(rootView, R.id.details_panel_toolbar));
    TextView tvReviewMessage = find(rootView, R.id.details_panel_tv_review_message);
    CardView cardDriverLicense = find(rootView, R.id.details_panel_card_driver_license);
    ImageView ivDriverLicense = find(rootView, R.id.details_panel_iv_driver_license);
    AVLoadingIndicatorView pbDriverLicenseLoading = find(rootView, R.id.details_panel_pb_driver_license_loading);
    TextView tvDriverLicenseHint = find(rootView, R.id.details_panel_tv_driver_license_hint);
    TextView tvDriverLicenseExample = find(rootView, R.id.details_panel_tv_driver_license_example);
    CardView cardTaxiLicense = find(rootView, R.id.details_panel_card_taxi_license);
    ImageView ivTaxiLicense = find(rootView, R.id.details_panel_iv_taxi_license);
    AVLoadingIndicatorView pbTaxiLicenseLoading = find(rootView, R.id.details_panel_pb_taxi_license_loading);
    TextView tvTaxiLicenseHint = find(rootView, R.id.details_panel_tv_taxi_license_hint);
    TextView tvTaxiLicenseExample = find(rootView, R.id.details_panel_tv_taxi_license_example);
    CardView cardCarLicense = find(rootView, R.id.details_panel_card_car_license);
    ImageView ivCarLicense = find(rootView, R.id.details_panel_iv_car_license);
    AVLoadingIndicatorView pbCarLicenseLoading = find(rootView, R.id.details_panel_pb_car_license_loading);
    TextView tvCarLicenseHint = find(rootView, R.id.details_panel_tv_car_license_hint);
    TextView tvCarLicenseExample = find(rootView, R.id.details_panel_tv_car_license_example);
    LinearLayout bannerContainer = find(rootView, R.id.details_panel_banner_container);
    TextView btnSubmit = find(rootView, R.id.details_panel_btn_submit);
    return new DetailsPanelBinding(root, toolbar, tvReviewMessage, cardDriverLicense, ivDriverLicense, pbDriverLicenseLoading, tvDriverLicenseHint, tvDriverLicenseExample, cardTaxiLicense, ivTaxiLicense, pbTaxiLicenseLoading, tvTaxiLicenseHint, tvTaxiLicenseExample, cardCarLicense, ivCarLicense, pbCarLicenseLoading, tvCarLicenseHint, tvCarLicenseExample, bannerContainer, btnSubmit);
  }

  private static <V extends View> V find(View rootView, int id) {
    V view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    return view;
  }

  /** The toolbar row of the details_panel layout. */
  public static final class Toolbar {
    public final TextView btnBack;
    public final TextView btnHelp;

    Toolbar(View row) {
      btnBack = find(row, R.id.details_panel_toolbar_btn_back);
      btnHelp = find(row, R.id.details_panel_toolbar_btn_help);
    }
  }
}
