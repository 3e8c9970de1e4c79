/*
 * Shows the outcome of a payment from the payResult and payResultMsg arguments, which are read at
 * attach time. On success it offers only "done". On failure it offers a retry and a switch to scan
 * payment. Both of these last two paths send the task manager a status command and play a voice
 * prompt before moving on.
 */
package reserve;

import app.binding.ActionPanelBinding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.net2.ResourceUtils;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment.PaymentBaseFragment;

public class PaymentResultFragment extends PaymentBaseFragment {
    private Context context;
    private MainActivity mainActivity;
    private ActionPanelBinding binding;
    private Bundle arguments;
    private DphTaskManager taskManager;
    private boolean payResult;
    private String payResultMsg;

    /**
     * Expects "payResult" and "payResultMsg" in the arguments. A missing payResult reads as false,
     * so the screen shows failure.
     */
    private void readArguments() {
        payResult = arguments.getBoolean("payResult");
        payResultMsg = arguments.getString("payResultMsg");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        this.mainActivity = ((MainActivity) context);
        this.taskManager = ((MainApplication) context.getApplicationContext()).getTaskManager();
        // Arguments are read at attach time, so both values are ready before onViewCreated builds
        // the texts.
        this.arguments = getArguments();
        this.readArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.binding = ActionPanelBinding.inflate(inflater, container, false);
        return this.binding.getRoot();
    }

    private void onRetryClick(View view) {
        // Retry replaces this screen with a new TipFragment.
        mainActivity.popFragment();
        mainActivity.pushFragment(new TipFragment());
    }

    private void onScanPayClick(View view) {
        // Both branches send the same METER status command and voice prompt. Success pops this
        // screen, while failure pushes a CashQrFragment on top and keeps this one beneath it.
        if (payResult) {
            mainActivity.popFragment();
            taskManager.sendStatusCmd("METER", "9");
            taskManager.playOffCarVoice();
        } else {
            taskManager.sendStatusCmd("METER", "9");
            taskManager.playOffCarVoice();
            CashQrFragment pay = CashQrFragment.newInstance(true);
            ((MainActivity) this.getActivity()).pushFragment(pay);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.footer.titleText.setText("交易結果");
        binding.footer.backButton.setVisibility(View.INVISIBLE);

        binding.labelThree.setText(payResult ? "交易成功" : "交易失敗");
        // On failure, the message is followed by a hint to switch to cash or QR payment.
        binding.labelTwo.setText(payResult ? payResultMsg : payResultMsg + "\n\n改用現金或掃QR碼支付，請按改用現金或掃碼支付");

        // Retry is shown only after a failed payment.
        binding.rightButton.setVisibility(payResult ? View.GONE : View.VISIBLE);
        binding.rightButton.setText("重試一次");
        binding.rightButton.setOnClickListener(view1 -> this.onRetryClick(view1));

        // The left button means "done" on success and "pay by scan" on failure. Its colours follow
        // the same flag.
        binding.leftButton.setText(payResult ? "完成" : "改用掃碼支付");
        binding.leftButton.setTextColor(ResourceUtils.getColor(this.context, payResult ? R.color.finish_text : R.color.pay_text));
        binding.leftButton.setBackgroundColor(ResourceUtils.getColor(this.context, payResult ? R.color.finish : R.color.pay_scan_btn));
        binding.leftButton.setOnClickListener(view1 -> this.onScanPayClick(view1));

    }
}
