/*
 * Shows the driver's own receiving QR code for the fare, built from a URL template in preferences,
 * above a grid of other payment methods the passenger may choose. The grid items come from a list
 * of ids in preferences, looked up against the connection manager's items, plus optional signing
 * entries. Picking a grid item starts a QrCodeTask for that method, and QrBitmapCallback shows the
 * returned code or an error. The footer button moves to the QR pay screen. Most of the texts on
 * the screen are read from the same preferences store.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.ContentListBinding;

import app.state.GlobalState;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zalsalix.onedrv.onedrive.R;

import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.ArrayList;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import org.json.JSONArray;
import org.json.JSONException;

import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.StringUtils;

import app.payment.PaymentListAdapter;
import app.payment.QrCodeTask;

import app.pay.model.GeneratorItem;
import app.pay.model.ItemBase;
import app.pay.model.TitleItem;

public class DphPaymentQrList extends PaymentBaseFragment {
    private ContentListBinding binding;
    private Context context;
    private Bundle args;
    private PaymentListAdapter adapter;

    /**
     * This list is shared by the adapter and the span lookup. It is cleared and refilled each time
     * the view is created, so the field outlives views without building up duplicates.
     */
    private ArrayList<ItemBase> items = new ArrayList<>();

    // Lets QrBitmapCallback reach the fragment's context.
    static Context getContext(DphPaymentQrList list) {
        return list.context;
    }

    private void loadPaymentItems() {
        try {
            // The preferences hold a JSON array of item ids, read as "[]" when unset. If parsing
            // fails, nothing is added and the grid stays empty.
            JSONArray qrListArr = new JSONArray(PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs,
                    "ver2_qrList", "[]"));
            // The section title is added even when none of the ids resolves to an item.
            items.add(new TitleItem("收款QR碼"));
            for (int i = 0; i < qrListArr.length(); i++) {
                // Ids are looked up as the raw array elements, and any id with no matching item is
                // skipped without notice.
                ItemBase item = (ItemBase) GlobalState.connectionManager.getItemsById().get(qrListArr.get(i));
                if (item != null) {
                    items.add(item);
                }
            }
            // The "其他" section appears only if "sign" or "qrSign" exists, and each of the two is
            // added only when present.
            if (GlobalState.connectionManager.getItem("sign") != null ||
                    GlobalState.connectionManager.getItem("qrSign") != null
            ) {
                items.add(new TitleItem("其他"));
                if (GlobalState.connectionManager.getItem("sign") != null) items.add((ItemBase) GlobalState.connectionManager.getItem("sign"));
                if (GlobalState.connectionManager.getItem("qrSign") != null) items.add((ItemBase) GlobalState.connectionManager.getItem("qrSign"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.args = getArguments();

        // With no arguments, the fragment asks its host through a "popFragment" fragment result to
        // remove it. The view code still treats null args as an amount of 0.
        if (args == null && getActivity() != null) {
            getActivity().getSupportFragmentManager().setFragmentResult("popFragment", new Bundle());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ContentListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.footer.textOne.setText("多種支付選擇");
        binding.footer.actionButton.setOnClickListener(this::onQrPayClick);

        int amount = args != null ? args.getInt("amount") : 0;

        binding.container.setBackgroundColor(ResourceUtils.getColor(context, R.color.d_navGray));
        binding.titleText.setText(PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs,
                "ver2_qrTitle", ""));
        binding.detailText.setText("請乘客用叫車APP掃碼，或用手機照相機掃碼。或改用下列方式");
        binding.detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        binding.detailText.setTextColor(ResourceUtils.getColor(context, R.color.whiteSmoke));
        binding.statusText.setVisibility(View.GONE);
        // With the flag off, the grid is hidden and the hint drops its mention of the other
        // payment methods.
        if (!FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_PAY_QR_LIST)) {
            binding.detailText.setText("請乘客用叫車APP掃碼，或用手機照相機掃碼。");
            binding.list.setVisibility(View.GONE);
        }

        items.clear();
        loadPaymentItems();

        GridLayoutManager gridLayout = new GridLayoutManager(context, 3);
        binding.list.setLayoutManager(gridLayout);
        gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (items.get(position).itemType.equals("title")) {
                    return 3; // RecyclerView has a span count of 3
                }
                return 1; // For other items, each span (1/3 of the RecyclerView width)
            }
        });
        binding.list.setHasFixedSize(true);
        final DphPaymentQrList fragment = this;
        adapter = new PaymentListAdapter(this, items) {};
        adapter.setAmount(String.valueOf(amount));
        // A selected item and the amount it reports go to onItemSelected, which fetches that
        // method's QR.
        adapter.setPayListener((item, payAmount) -> fragment.onItemSelected(item, payAmount));
        binding.list.setAdapter(adapter);
        final String qrUrl = PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs, "qrUrl", "");
        final String showTitle = PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs, "showTitle", "");
        final String amountText = PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs, "ver2_amountText", "");
        final String qrMessage = PrefsHelper.readString(context, PrefsHelper.cashPayInfoPrefs, "ver2_qrMessage", "");

        // This replaces the "多種支付選擇" text set earlier with the title stored in preferences.
        binding.footer.textOne.setText(showTitle);
        // The title is shown only while orderInfo is inactive.
        binding.titleText.setVisibility(!GlobalState.orderInfo.isActive ? View.VISIBLE : View.GONE);
        // For example, an amountText of "$%%amount%%" with amount 150 shows "$150".
        String showAmt = amountText.replaceAll("%%amount%%", String.valueOf(amount));
        binding.subtitleText.setText(showAmt);
        binding.statusText.setText(qrMessage);

        // The QR is posted so that it is drawn after layout, when the root view has a real width;
        // before layout, getWidth() would return 0.
        binding.getRoot().post(() -> {
            showQrCode(qrUrl, amount);
        });
    }

    private void onQrPayClick(View view) {
        // Disabling the button before navigating keeps a second tap from starting another
        // navigation.
        binding.footer.actionButton.setEnabled(false);
        var navFragment = NavHostFragment.findNavController(this);
        navFragment.navigate(R.id.nav_dph_payment_qr_pay, args);
    }

    private void onItemSelected(GeneratorItem item, String amount) {
        // The task calls the item's QR generator API with its source id and the chosen amount. Its
        // result goes to QrBitmapCallback, which holds this fragment for the dialog context.
        new QrCodeTask(context, item.apiQrGen, amount, item.sourceId, new QrBitmapCallback(DphPaymentQrList.this))
                .execute();
    }

    private void showQrCode(String qrUrl, int amount) {
        try {
            int size = binding.getRoot().getWidth();
            // Each side of the QR is half the root width minus 25 pixels; a root 1080 px wide
            // gives 515 px.
            Bitmap bitmap = new BarcodeEncoder().encodeBitmap(fillQrTemplate(qrUrl, amount), BarcodeFormat.QR_CODE, (size / 2)-25, (size / 2)-25);
            binding.avatar.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private String fillQrTemplate(String qrTemplate, int amount) {
        // Placeholders are filled by literal replacement, and null driver values become empty
        // strings. For example, "amt=%%enter%%" with amount 150 becomes "amt=150". Placeholders
        // not listed here stay in the text.
        qrTemplate = qrTemplate.replace("%%mvpn%%", StringUtils.orEmpty(GlobalState.driverMvpn));
        qrTemplate = qrTemplate.replace("%%mid%%", StringUtils.orEmpty(GlobalState.driverMid));
        qrTemplate = qrTemplate.replace("%%enter%%", String.valueOf(amount));
        qrTemplate = qrTemplate.replace("%%dphwid%%", StringUtils.orEmpty(GlobalState.activeWorkId));
        qrTemplate = qrTemplate.replace("%%open_target%%", "");
        qrTemplate = qrTemplate.replace("%%drv_role%%", StringUtils.orEmpty(GlobalState.driverRole));
        qrTemplate = qrTemplate.replace("%%pin10%%", StringUtils.orEmpty(GlobalState.shiftId));
        qrTemplate = qrTemplate.replace("%%pin12%%", StringUtils.orEmpty(GlobalState.nickname));
        // replaceAll treats these patterns as regular expressions, but they contain no special
        // characters, so the result is the same as with replace.
        qrTemplate = qrTemplate.replaceAll("%%app_id%%", "178driver");
        qrTemplate = qrTemplate.replaceAll("%%os_type%%", "android");
        qrTemplate = qrTemplate.replaceAll("%%virtualOpenTarget%%", "");
        qrTemplate = qrTemplate.replaceAll("%%virtualAppId%%", "");
        return qrTemplate;
    }
}
