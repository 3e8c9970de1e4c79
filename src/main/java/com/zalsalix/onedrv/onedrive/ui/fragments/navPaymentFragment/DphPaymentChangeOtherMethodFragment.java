package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import org.greenrobot.eventbus.EventBus;

import member.MemberAdapter;
import member.MemberItem;

import app.binding.ScrollableListBinding;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;

import app.dialog.MessageDialogs;
import app.dialog.PhotoDialog;

import app.analytics.CommandFactory;
import app.driver.net.HelpPicTask;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets the passenger switch payment method. It shows two 3-column grids, offsets and other pay
 * types, each reporting an enum value to onItemSelected. The header opens the voucher page and the
 * title text opens the additional page.
 */
public class DphPaymentChangeOtherMethodFragment
        extends PaymentBaseFragment {

    private ScrollableListBinding binding;
    private Bundle args;
    private int calcAmount = 0;
    private int originMeterCash = 0;
    private ActivityResultLauncher<Intent> paymentLauncher;
    private static final String CREDIT_PAY_PACKAGE = "com.tmc.creditpay";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys read as -1. With no arguments, both stay 0.
        args = getArguments();
        if (args != null) {
            calcAmount = args.getInt("calcAmt", -1);
            originMeterCash = args.getInt("originMeterCash", -1);
        }

        // This is registered in onCreate because ActivityResult launchers must be registered
        // before the fragment starts.
        paymentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onPaymentResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        binding = ScrollableListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.header.titleText.setText("乘客改付款方式");
        MemberAdapter offsetAdapter = new MemberAdapter(buildOffsetItems());
        offsetAdapter.setOnItemSelected(this::onItemSelected);
        binding.firstList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        binding.firstList.setAdapter(offsetAdapter);
        MemberAdapter otherAdapter = new MemberAdapter(buildOtherPayItems());
        otherAdapter.setOnItemSelected(this::onItemSelected);
        binding.secondList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        binding.secondList.setAdapter(otherAdapter);
        binding.header.container.setVisibility(View.VISIBLE);
        binding.header.container.setOnClickListener(v -> openVoucherPage(v));
        binding.titleText.setOnClickListener(this::openAdditionalPage);
    }

    private void openAdditionalPage(View v) {
        NavController controller = NavHostFragment.findNavController(this);
        controller.navigate(R.id.dphPaymentAdditionalFragment, args);
    }

    private void openVoucherPage(View v) {
        NavController controller = NavHostFragment.findNavController(this);
        controller.navigate(R.id.dphPaymentChangeVoucherFragment, args);
    }

    private ArrayList<MemberItem> buildOffsetItems() {
        ArrayList<MemberItem> items = new ArrayList<>();
        items.add(new MemberItem(OffsetType.USE_PREGNANT_OFFSET,
                "好孕折抵券", R.drawable.dph_pay_pink_pregnant_icon));
        items.add(new MemberItem(OffsetType.USE_OLD_OFFSET,
                "敬老愛心 悠遊卡", R.drawable.dph_pay_pink_grandfather));
        return items;
    }

    private ArrayList<MemberItem> buildOtherPayItems() {
        ArrayList<MemberItem> items = new ArrayList<>();
        items.add(new MemberItem(OtherPayType.USE_CHANGE_OTHER_PAY,
                "客APP叫車要改支付或現金", R.drawable.dph_pay_brown_nocar));
        items.add(new MemberItem(OtherPayType.USE_SHOW_QR_PAY,
                "第三方支付 收款QR給乘客掃", R.drawable.dph_pay_orange_payment));
        items.add(new MemberItem(OtherPayType.USE_POS_CREDIT,
                "實體刷卡機 隊部免費申請", R.drawable.dph_pay_gray_pos));
        items.add(new MemberItem(OtherPayType.USE_APP_CREDIT,
                "司機APP刷卡機 隊部免費申請", R.drawable.dph_pay_blue_credit));
        return items;
    }

    /**
     * itemId is one of the OffsetType or OtherPayType constants given to the adapters. Unmatched
     * values do nothing.
     */
    private void onItemSelected(Object itemId) {
        if (itemId.equals(OffsetType.USE_PREGNANT_OFFSET)) {
            openPregnantCoupon();
        } else if (itemId.equals(OffsetType.USE_OLD_OFFSET)) {
            openOffsetPage();
        } else if (itemId.equals(OtherPayType.USE_CHANGE_OTHER_PAY)) {
            loadOtherPayOptions();
        } else if (itemId.equals(OtherPayType.USE_SHOW_QR_PAY)) {
            openShowQrPay();
        } else if (itemId.equals(OtherPayType.USE_POS_CREDIT)) {
            showPosCreditHint();
        } else if (itemId.equals(OtherPayType.USE_APP_CREDIT)) {
            launchCreditPayApp();
        }
    }

    private void openShowQrPay() {
        NavController controller = NavHostFragment.findNavController(this);
        // This writes into the shared args bundle, so every later page navigated to from here also
        // sees "amount". args must be non-null.
        args.putInt("amount", calcAmount);
        controller.navigate(R.id.showQrPayFragment, args);
    }

    private void openOffsetPage() {
        NavController controller = NavHostFragment.findNavController(this);
        controller.navigate(R.id.dphPaymentChangeOldFragment, args);
    }

    private void openPregnantCoupon() {
        NavController controller = NavHostFragment.findNavController(this);
        controller.navigate(R.id.dphPaymentPregnantCouponFragment, args);
    }

    private void showPosCreditHint() {
        MessageDialogs.showMessage(getActivity(), "實體刷卡機提示",
                "請打開實體刷卡機，輸入金額，對乘客實體信用卡扣款。\n如果沒有實體刷卡機，請至隊部免費申請。")
                .show();
    }

    private void launchCreditPayApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("creditpay://launch/?amount=" +
                    calcAmount));
            // The intent is bound to CREDIT_PAY_PACKAGE. If that app is absent, launching throws,
            // and the store page for it is opened instead.
            intent.setPackage(CREDIT_PAY_PACKAGE);
            paymentLauncher.launch(intent);
        } catch (Exception ignored) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + CREDIT_PAY_PACKAGE)));
        }

    }

    /**
     * No result data counts as failure. A missing "state" reads as 1, and only 0 counts as
     * success.
     */
    private void onPaymentResult(ActivityResult result) {
        String defaultMessage = "交易失敗！";
        Intent data = result.getData();
        if (data != null) {
            int state = data.getIntExtra("state", 1);
            String msg = data.getStringExtra("msg");
            data.getIntExtra("amount", -1);
            if (state == 0) {
                // On success, a command built from msg is posted and no dialog is shown.
                EventBus.getDefault().post(
                    CommandFactory.buildBh5State(true, msg)
                );
            } else {
                // A null msg falls back to the default failure text.
                MessageDialogs.showMessage(requireContext(), "錯誤訊息",
                        msg != null ? msg : defaultMessage).show();
            }
        } else {
            MessageDialogs.showMessage(requireContext(), "錯誤訊息", defaultMessage).show();
        }
    }

    private void loadOtherPayOptions() {
        // Shows the returned images as a gallery, or "no information" on failure.
        HelpPicTask task = new HelpPicTask(new AsyncResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleItems((ArrayList<LoginAdItem>) result);
            }

            @Override
            public void onFailure(Object result,
                    String reason,
                    String detail,
                    Exception error) {
                showNoDataMessage((ArrayList<LoginAdItem>) result, reason, detail, error);
            }

            public void handleItems(ArrayList<LoginAdItem> items) {
                // An empty list shows nothing, not even the no-data message.
                if (items.size() == 0) {
                    return;
                }
                // The gallery is posted to the main looper. showItems rechecks the context because
                // the fragment can detach between post and run.
                if (isAdded()) {
                    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                    mainThreadHandler.post(() -> showItems(items));
                }
            }

            private void showItems(ArrayList<LoginAdItem> items) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                PhotoDialog.showImageGallery(context, items).show();
            }

            public void showNoDataMessage(ArrayList<LoginAdItem> result,
                    String reason,
                    String detail,
                    Exception error) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                MessageDialogs.showMessage(context, "幫助", "目前暫無資訊")
                        .show();
            }
        });
        ExecutorService singleThreadExecutor = Executors
                .newSingleThreadExecutor();
        task.executeOnExecutor(singleThreadExecutor, new String[0]);
        singleThreadExecutor.shutdown();
    }

    /**
     * These are the item ids used by the two grids.
     */
    public enum OffsetType {
        USE_PREGNANT_OFFSET, USE_OLD_OFFSET
    }

    public enum OtherPayType {
        USE_CHANGE_OTHER_PAY, USE_SHOW_QR_PAY, USE_POS_CREDIT, USE_APP_CREDIT
    }
}
