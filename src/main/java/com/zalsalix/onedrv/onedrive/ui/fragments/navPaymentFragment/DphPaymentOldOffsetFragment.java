/*
 * Offers card payment choices and hands the fare to an external card app. onCreate reads the fare
 * and registers the activity-result launcher. onViewCreated fills a three-column grid from
 * buildPaymentOptions, and picking an option launches the card app through a VIEW intent carrying
 * the amount. handleResult turns the returned intent into either a bh5 state event on the default
 * EventBus or an error dialog. The header button goes to the global payment screen with the same
 * argument bundle.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;

import app.analytics.CommandFactory;
import app.binding.ListScreenBinding;
import app.dialog.MessageDialogs;
import org.greenrobot.eventbus.EventBus;
import member.MemberAdapter;
import member.MemberItem;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public class DphPaymentOldOffsetFragment extends PaymentBaseFragment {

    public enum PaymentKind {
        USE_EZ_CARD,
        USE_I_PASS_CARD
    }

    private ListScreenBinding binding;
    private int amount = 0;
    private int extraAmount = 0;
    private Bundle arguments;
    /**
     * Registered in onCreate to route the card app's reply to handleResult; its raw type is why
     * the result lambda casts its argument.
     */
    private ActivityResultLauncher ezCardLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = requireArguments();
        // The fare to charge, as the page before charges it to the credit app.
        amount = arguments.getInt("calcAmt");
        // AndroidX requires launchers to be registered before the fragment is started, which
        // registering in onCreate satisfies.
        ezCardLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleResult((ActivityResult) result));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ListScreenBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    private void handleResult(ActivityResult result) {
        Intent data = result.getData();
        // A reply without data is treated as a failed transaction.
        if (data == null) {
            String text = "交易失敗！";
            MessageDialogs.showMessage(requireActivity(), "錯誤訊息", text).show();
        } else {
            // A missing "state" defaults to 1, so only an explicit 0 counts as success.
            int state = data.getIntExtra("state", 1);
            String errorMsg = data.getStringExtra("msg");
            int total = data.getIntExtra("amount", -1);
            if (state == 0) {
                // The message, possibly null, travels with the success event; no dialog is shown
                // on this path.
                EventBus.getDefault().post(CommandFactory.buildBh5State(true, errorMsg));
            } else {
                // A null message falls back to the generic failure text.
                errorMsg = errorMsg != null ? errorMsg : "交易失敗！";
                MessageDialogs.showMessage(requireActivity(), "錯誤訊息", errorMsg).show();
            }
        }
    }

    private void launchEzCard() {
        try {
            // The fare is appended as the last query value, so a fare of 285 ends the URI with
            // amount=285.
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("exampleezcard://launch/?target=ezcard&amount=" + amount));
            // launch throws when no app can handle the intent, which sends control to the catch
            // below.
            ezCardLauncher.launch(intent);
        } catch (Exception ex) {
            // Card app missing: open its store page instead
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=icerapi.testaar"));
            startActivity(intent);
        }
    }

    private void onPaymentSelected(Object tag) {
        // Only USE_EZ_CARD tags act; any other tag is ignored.
        if (tag.equals(PaymentKind.USE_EZ_CARD)) {
            launchEzCard();
        }
    }

    private ArrayList<MemberItem> buildPaymentOptions() {
        // Every option is tagged USE_EZ_CARD, so any pick reaches launchEzCard with the same
        // amount; the entries differ only in label and icon.
        final ArrayList<MemberItem> allOptions = new ArrayList<>();
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "一般悠遊卡", R.drawable.ez));
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "一般一卡通", R.drawable.ip));
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "台北敬老愛心卡", R.drawable.mtaxicard));
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "新北敬老愛心卡", R.drawable.maip));
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "桃園敬老愛心卡", R.drawable.taoyuanmbwm));
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "新竹縣敬老愛心卡", R.drawable.hsmbwm));
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "新竹市敬老愛心卡", R.drawable.kcg));
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "台中敬老愛心卡", R.drawable.tcmbwm));
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "南投敬老愛心卡", R.drawable.ntmbwm));
        allOptions.add(new MemberItem(PaymentKind.USE_EZ_CARD, "高雄敬老愛心卡", R.drawable.kmumacard));

        return allOptions;
    }

    private void onNavigateClick(View v) {
        NavHostFragment.findNavController(this).navigate(
                R.id.action_global_payment, arguments);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.includeHeader.titleText.setText("乘客改付款方式");

        var adapter = new MemberAdapter(buildPaymentOptions());
        adapter.setOnItemSelected(this::onPaymentSelected);

        // Three cards per row.
        var gridLayoutManager = new GridLayoutManager(requireContext(), 3);
        binding.recyclerView.setLayoutManager(gridLayoutManager);
        binding.recyclerView.setAdapter(adapter);

        // 按下一步按扭
        binding.includeHeader.actionButton.setText("下一步");
        binding.includeHeader.actionButton.setVisibility(View.VISIBLE);
        binding.includeHeader.actionButton.setOnClickListener(this::onNavigateClick);
    }
}
