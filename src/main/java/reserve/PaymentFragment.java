package reserve;

import app.binding.ButtonRowBinding2;

import app.state.GlobalState;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.MainActivity;

import app.pay.model.ItemBase;
import app.pay.model.PaperItem;

/**
 * Shows one payment item, found in GlobalState.connectionManager by the qrId argument. Only the
 * secondary button is used.
 */
public class PaymentFragment extends Fragment {

    private MainActivity activity;

    private ButtonRowBinding2 binding;

    private PaperItem payment;

    /**
     * qrId travels in the argument bundle so it survives fragment re-creation.
     */
    public static PaymentFragment newInstance(String qrId) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle args = new Bundle();
        args.putString("qrId", qrId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout
        binding = ButtonRowBinding2.inflate(inflater, container, false);

        Bundle args = getArguments();

        if (args != null) {
            String qrId = args.getString("qrId", "");
            // The found item is cast to PaperItem, so the id must name one. onViewCreated expects
            // payment to be set by this lookup.
            ItemBase cmd = GlobalState.connectionManager.getItem(qrId);
            if (cmd != null) {
                payment = (PaperItem) cmd;
            }
        }

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.includedBar.titleText.setText(payment.titleShow);

        binding.includedBar.actionButton.setOnClickListener(this::onConfirmPressed);

        binding.hintText.setText(buildAmountText());
        binding.hintText.setVisibility(View.VISIBLE);

        binding.secondaryButton.setText("已完成收款");
        binding.secondaryButton.setOnClickListener(this::onDonePressed);
        binding.primaryButton.setVisibility(View.GONE);
    }

    /**
     * The range placeholder must be replaced before the single ones, or the %%enter%% pass would
     * split it. Example with max 500: "%%enter%%-%%max%%" gives "0", while "%%enter%% / %%max%%"
     * gives "0 / 500".
     */
    private String buildAmountText() {
        return payment.descShow
                .replaceAll("%%enter%%-%%max%%", String.valueOf(0))
                .replaceAll("%%max%%", String.valueOf(payment.max))
                .replaceAll("%%enter%%", String.valueOf(0));
    }

    private void onConfirmPressed(View unused) {
        activity.goBack();
    }

    private void onDonePressed(View unused) {
        activity.closeAction();
    }
}
