package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import app.binding.TitledRowBinding;

import app.state.GlobalState;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.RequestTask;
import com.zalsalix.onedrv.onedrive.Utils.LoginAd.LoginAdItem;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.MessageDialogs;
import app.dialog.PhotoDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;
import app.net2.DateFormats;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.StringUtils;
import app.net2.ViewBackgrounds;

import payment.CashPaymentTask;

/**
 * Payment page that turns the payMethodList entries stored in cashPayInfoPrefs into buttons. The
 * header row opens the cash page, and "amount" is shared across page texts, URLs and the cash
 * payment record.
 */
public class DphPaymentCashMethod
        extends PaymentBaseFragment {
    private TitledRowBinding binding;
    private DphTaskManager taskManager = null;
    private Bundle args = null;

    private int amount = 0;

    @Override
    public void onAttach(Context view) {
        super.onAttach(view);
        // The task manager comes from the application context. amount is read here so it is set
        // before any view exists. With no arguments, amount stays 0.
        taskManager = ((MainApplication) view.getApplicationContext()).getTaskManager();
        args = getArguments();
        if (args != null) {
            amount = args.getInt("amount");
        }
    }

    @Override
    public View onCreateView(LayoutInflater view, ViewGroup viewGroup, Bundle bundle) {
        binding = TitledRowBinding.inflate(view, viewGroup, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        binding.includeHeader.titleText.setText("多種支付選擇");
        binding.includeHeader.actionButton.setText("現金收款");
        binding.includeHeader.actionButton.setOnClickListener(v -> openCashPage(v));
        // This local shadows the field and assumes args is non-null. A fragment created without
        // arguments throws here.
        int amount = args.getInt("amount");
        // With amount 250, the template "Total %%amount%%" becomes "Total 250". If the preference
        // is missing, the subtitle is empty.
        String subtitle = PrefsHelper.readString(requireContext(), PrefsHelper.cashPayInfoPrefs, "ver2_amountText", "")
                .replaceAll("%%amount%%", String.valueOf(amount));
        binding.subtitleText.setText(subtitle);

        loadPaymentMethods();
    }

    // 從偏好設定讀取支付方式清單，逐一加入按鈕
    private void loadPaymentMethods() {
        try {
            // A missing list reads as "[]", so no buttons are added. A bad entry aborts the loop:
            // buttons added before it stay, and the rest are skipped.
            JSONArray methods = new JSONArray(PrefsHelper.readString(requireContext(), PrefsHelper.cashPayInfoPrefs,
                    "payMethodList", "[]"));
            for (int i = 0; i < methods.length(); i++) {
                JSONObject method = methods.getJSONObject(i);
                addPaymentMethodButton(method);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry needs the strings title, action and type plus the int show_mode. Any missing key
     * throws before addView, so that entry gets no button.
     */
    private void addPaymentMethodButton(JSONObject method) throws JSONException {
        String label = method.getString("title");
        String url = method.getString("action");
        String needLogin = method.getString("type");

        TextView button = new TextView(requireContext());

        ViewGroup.MarginLayoutParams params = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // Margins and padding are raw pixels, not dp.
        params.setMargins(0, 100, 0, 0);

        button.setLayoutParams(params);
        ViewBackgrounds.setRoundedBackground(button,
                ResourceUtils.getColor(requireContext(), R.color.white),
                6,
                ResourceUtils.getColor(requireContext(), R.color.headerBlue));
        button.setTextColor(ResourceUtils.getColor(requireContext(), R.color.white));
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        button.setPadding(0, 40, 0, 40);
        button.setTypeface(null, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        int showMode = method.getInt("show_mode");
        // type selects the handler: "Ad", "page" or "API". Any other value makes the button do
        // nothing.
        button.setOnClickListener(v -> handleMethodAction(needLogin, url, v));

        // show_mode 為 1 時，orderInfo 未啟用就隱藏按鈕
        if (showMode == 1) {
            // The button is hidden only when orderInfo exists and is inactive. A null
            // orderInfo leaves it visible.
            if (GlobalState.orderInfo != null && !GlobalState.orderInfo.active) {
                button.setVisibility(View.GONE);
            }
        }

        binding.container.addView(button);
    }

    private void handleMethodAction(String needLogin, String url, View view) {
        // "Ad" shows the action URL as the only image in a gallery.
        if (needLogin.equals("Ad")) {
            ArrayList<LoginAdItem> loginAdItems = new ArrayList<>();
            loginAdItems.add(new LoginAdItem("", url, ""));
            PhotoDialog.showImageGallery(requireContext(), loginAdItems).show();
        } else if (needLogin.equals("page")) {
            if (url.equals("qrPage")) {
                NavController controller = NavHostFragment.findNavController(this);
                controller.navigate(R.id.dphPaymentWithQrFragment, args);
            } else if (url.equals("finish")) {
                taskManager.resetPaidState();
                taskManager.requestAPayYes();
                String logUrl = PrefsHelper.readString(requireContext(),
                        PrefsHelper.cashPayInfoPrefs, "payLogUrl", "");
                logUrl = fillUrlPlaceholders(logUrl);
                ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                new RequestTask(logUrl).executeOnExecutor(singleThreadExecutor, new String[0]);

                final String resultKey = "popFragment";
                final Bundle bundle = new Bundle();
                getActivity().getSupportFragmentManager().setFragmentResult(resultKey, bundle);

                // 處理完成支付的情況
                if (GlobalState.isDutyReady() && GlobalState.isOrderStageIdle()) {
                    taskManager.sendStatusCmd("METER", "9");
                    CashPaymentTask task = new CashPaymentTask("0", "現金", DateFormats.formatDateTime(),
                            String.valueOf(amount), true, null);
                    singleThreadExecutor = Executors.newSingleThreadExecutor();
                    task.executeOnExecutor(singleThreadExecutor, new String[0]);
                } else {
                    taskManager.finishRide();
                }
            } else if (url.equals("next")) {
            }
        } else if (needLogin.equals("API")) {
            // "API" sends the filled URL and confirms with a dialog only while the activity is not
            // finishing.
            String cachStr = url;
            cachStr = fillUrlPlaceholders(cachStr);
            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            new RequestTask(cachStr).executeOnExecutor(singleThreadExecutor, new String[0]);

            if (!requireActivity().isFinishing()) {
                MessageDialogs.showMessageWithLabel(requireActivity(),
                        "提示", "請求已送出", "了解").show();
            }
        }
    }

    private void openCashPage(View view) {
        NavController controller = NavHostFragment.findNavController(this);
        controller.navigate(R.id.dphPaymentCashFragment, args);
    }

    // 將網址模板中的 %%...%% 參數替換成目前的司機資料
    private String fillUrlPlaceholders(String cachStr) {
        cachStr = cachStr.replace("%%mvpn%%", StringUtils.orEmpty(GlobalState.driverMvpn));
        cachStr = cachStr.replace("%%mid%%", StringUtils.orEmpty(GlobalState.driverMid));
        cachStr = cachStr.replaceAll("%%enter%%", String.valueOf(amount));

        cachStr = cachStr.replace("%%dphwid%%", StringUtils.orEmpty(GlobalState.activeWorkId));
        // These placeholders are removed, not filled.
        cachStr = cachStr.replaceAll("%%open_target%%", "");
        cachStr = cachStr.replace("%%drv_role%%", StringUtils.orEmpty(GlobalState.driverRole));

        cachStr = cachStr.replace("%%pin10%%", StringUtils.orEmpty(GlobalState.shiftId));
        cachStr = cachStr.replace("%%pin12%%", StringUtils.orEmpty(GlobalState.nickname));

        cachStr = cachStr.replaceAll("%%app_id%%", "YOUR_APP_ID");
        cachStr = cachStr.replaceAll("%%os_type%%", "android");

        cachStr = cachStr.replaceAll("%%virtualOpenTarget%%", "");
        cachStr = cachStr.replaceAll("%%virtualAppId%%", "");

        return cachStr;
    }

    @Override
    protected Bundle buildHelpInfo() {
        JSONObject helpInfo = new JSONObject();
        Bundle fragmentResult = new Bundle();
        try {
            helpInfo.put("pageId", "cashPayFinish");
            helpInfo.put("isApp", GlobalState.notifyManager.isApp());
            fragmentResult.putString("helpInfo", helpInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            Logger2.log(e.getMessage());
        }

        return fragmentResult;
    }
}
