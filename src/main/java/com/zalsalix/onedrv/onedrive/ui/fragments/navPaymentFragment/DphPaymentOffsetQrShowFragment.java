/*
 * Presents one offset item, either as a QR code produced by background tasks or as a paper form,
 * and routes onward. onAttach stores the context, the argument bundle and a main-looper handler,
 * then loadOffsetData resolves the item before any view exists. For a GeneratorItem, onViewCreated
 * fills the texts and schedules a long-wait caption and a skip button. It then starts either a
 * two-stage chain, where PaymentTask yields a wallet id and QrStatusTask repeats while the result
 * reports waiting, or a single QrCodeTask. For a PaperItem, it offers a button that forwards the
 * capped amount. Pending timed steps are dropped in onDestroyView.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.binding.SegmentedFormBinding;
import app.dialog.MessageDialogs;
import app.dialog.PreviewDialog;
import app.payment.PaymentTask;
import app.payment.QrCodeTask;
import app.payment.QrResult;
import app.payment.QrStatusTask;
import app.pay.model.GeneratorItem;
import app.pay.model.ItemBase;
import app.pay.model.PaperItem;
import app.state.GlobalState;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import com.journeyapps.barcodescanner.BarcodeEncoder;

public class DphPaymentOffsetQrShowFragment extends PaymentBaseFragment {

    private SegmentedFormBinding binding;
    private ItemBase item;
    private String lastEvent = "";
    private Context context;
    private Bundle arguments;
    private Handler handler;
    private int offsetAmount;
    private DphTaskManager taskManager;

    private void scrollToBottom() {
        binding.formScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    private void showCaption() {
        binding.footerText.setVisibility(View.VISIBLE);
        // Posting to the footer's queue runs the scroll after the newly visible footer is laid
        // out, so the scroll reaches its real bottom.
        binding.footerText.post(this::scrollToBottom);
    }

    private void onContinueClick(View v) {
        NavController navigator = NavHostFragment.findNavController(this);
        // An empty offset value sends the user back; otherwise the offset result screen follows.
        if(GlobalState.notifyManager.getOffsetValue().length() == 0) {
            navigator.navigate(R.id.action_qrCodeShowFragment_back, arguments);
        }
        else{
            navigator.navigate(R.id.action_qrCodeShowFragment_to_dphPaymentOffsetResultFragment, arguments);
        }
    }

    private void scrollToBottomDelayed() {
        binding.formScroll.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Runs 60 seconds after a generator item's view is built, whether or not a QR has been drawn,
     * turning the hidden submit button into a skip action.
     */
    private void showFailure() {
        binding.submitButton.setVisibility(View.VISIBLE);
        binding.submitButton.setText("折抵未成功");
        binding.submitButton.setOnClickListener(this::onSkipClick);
        binding.footerText.post(this::scrollToBottomDelayed);
    }

    private void loadOffsetData() {
        // getInt yields 0 when "offsetAmt" is absent.
        offsetAmount = arguments.getInt("offsetAmt");
        // An offset already recorded by the notify manager wins over the id in the arguments; the
        // null check comes first, so the value is read only when offset info exists.
        if (GlobalState.notifyManager.getOffsetInfo() == null ||
                GlobalState.notifyManager.getOffsetValue().length() == 0) {
            String offsetId = arguments.getString("offsetId");
            // getItem may find nothing for this id; then neither branch in onViewCreated runs and
            // only the continue button is wired.
            item = GlobalState.connectionManager.getItem(offsetId);
        } else {
            // Prefer the offset item already held by the notify manager
            item = GlobalState.connectionManager.getItem(GlobalState.notifyManager.getOffsetValue());
        }
    }

    private void onSkipClick(View v) {
        // Marks the skip in the shared bundle so the expense apply screen receives it.
        arguments.putBoolean("offsetSkip", true);
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_qrCodeShowFragment_to_expenseApplyFragment, arguments);
    }

    private void onPaperDiscountClick(PaperItem item, View v) {
        // Caps the paper amount at the item's maximum: with offsetAmount 150 and max 100 it stores
        // 100, and with 80 it stores 80.
        arguments.putInt("paperOffsetAmt", Math.min(offsetAmount, item.max));
        NavHostFragment.findNavController(this)
                .navigate(R.id.action_qrCodeShowFragment_to_expenseApplyFragment, arguments);
    }

    private void showPreview(@NonNull View v, Bitmap image) {
        PreviewDialog dialog = new PreviewDialog(requireContext());
        dialog.setImage(image);
        dialog.show();
    }

    private void showQrCode(String json) {
        try {
            // 200 by 200 pixels; an encoding failure only prints the trace and leaves the icon as
            // it was.
            Bitmap image = new BarcodeEncoder().encodeBitmap(json, BarcodeFormat.QR_CODE, 200, 200);
            binding.iconImage.setImageBitmap(image);
            binding.iconImage.setOnClickListener(v -> showPreview(v, image));
        } catch (WriterException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call builds a new status task with a new callback for the same generator, which is how
     * the wait loop in handleResult continues.
     */
    private void runQuery(GeneratorItem generator, String walletId) {
        QrStatusTask task = new QrStatusTask(context,
                generator.pollUrl, walletId, createQueryCallback(generator));

        task.execute();
    }

    /**
     * Serves the single QrCodeTask path, where a success result is the QR text itself. Failures go
     * to onError, which takes no action, so the timed skip button is what the user sees next.
     */
    private final AsyncResultCallback queryCallback = new AsyncResultCallback() {
        @Override
        public void onSuccess(Object result) {
            showQrCode((String) result);
        }
        @Override
        public void onFailure(Object result, String request, String response, Exception e) {
            onError((String) result, request, response, e);
        }

        public void onError(String message, String request, String response, Exception e) {
        }

        private void showQrCode(String result) {
            DphPaymentOffsetQrShowFragment.this.showQrCode(result);
        }
    };

    /**
     * The status result must be a QrResult. A waiting result starts the next query at once with
     * the wallet id it carries, with no delay between rounds; anything neither successful nor
     * waiting shows an error and pops this screen.
     */
    private AsyncTaskCallback createQueryCallback(GeneratorItem generator) {
        return new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                this.handleResult((QrResult) result);
            }

            @Override
            public void onFail(String msg) {
                MessageDialogs.showMessage(
                        context, "錯誤提示", "後台無法取得資料").show();
                popFragment();
            }

            public void handleResult(QrResult result) {
                if (result.isSuccess()) {
                    DphPaymentOffsetQrShowFragment.this.showQrCode(result.getQrCode());
                } else if (result.isWaiting()) {
                    runQuery(generator, result.getWalletId());
                } else {
                    MessageDialogs.showMessage(
                            context, "錯誤提示", "後台無法取得資料").show();
                    popFragment();
                }
            }
        };
    }

    /**
     * First stage of the polling path: the payment task reports a wallet id string, and that id
     * starts the status query loop.
     */
    private AsyncTaskCallback createPollCallback(GeneratorItem generator) {
        return new AsyncTaskCallback() {
            @Override
            public void onSuccess(Object result) {
                this.startPolling((String) result);
            }

            @Override
            public void onFail(String msg) {
                MessageDialogs.showMessage(
                        context, "錯誤提示", "後台無法取得資料").show();
                popFragment();
            }

            public void startPolling(String walletId) {
                runQuery(generator, walletId);
            }
        };
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The application context must be a MainApplication, or the cast throws.
        taskManager = ((MainApplication)context.getApplicationContext()).getTaskManager();
        arguments = requireArguments();
        // Bound to the main looper so the delayed caption and skip steps run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        // Resolving the item here ensures it is set before onViewCreated branches on its type.
        loadOffsetData();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = SegmentedFormBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending runnable, so the delayed caption and skip steps
        // cannot touch a binding whose view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        NavController navController = NavHostFragment.findNavController(this);
        if (!lastEvent.equals(bh5Command)) return;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.includedBar.actionButton.setOnClickListener(this::onContinueClick);
        if (item instanceof GeneratorItem) {
            GeneratorItem generator = (GeneratorItem) item;
            binding.includedBar.titleText.setText(generator.titleShow);
            binding.hintText.setText(generator.payShowRedUp);
            binding.subtitleText.setText(generator.payShowRedDown);
            binding.footerText.setText(generator.longWaitMsg);
            binding.footerText.setVisibility(View.GONE);
            // Long-wait caption after 12 seconds, skip button after 60 seconds.
            handler.postDelayed(this::showCaption, 12000);
            handler.postDelayed(this::showFailure, 60000);
            // Amount above the item maximum, floored at zero: offsetAmount 250 with max 200 gives
            // 50, and 150 with max 200 gives 0.
            int enter = Math.max(offsetAmount - generator.max, 0);
            // The combined token must be replaced first, or the single replacements would print
            // "250-200" instead of "50". These patterns hold no regex metacharacters, so
            // replaceAll matches them literally.
            String formatText = generator.descShow
                    .replaceAll("%%enter%%-%%max%%", String.valueOf(enter))
                    .replaceAll("%%max%%", String.valueOf(generator.max))
                    .replaceAll("%%enter%%", String.valueOf(offsetAmount));
            binding.titleText.setText(formatText);
            binding.submitButton.setVisibility(View.GONE);
            // Only "polling" takes the two-stage path; any other execType gets the QR text
            // straight from QrCodeTask.
            if (generator.execType.equals("polling")) {
                PaymentTask executeTask = new PaymentTask(this.context, generator.apiQrGen, String.valueOf(offsetAmount),
                        generator.sourceId, createPollCallback(generator), null);

                executeTask.execute();
            } else {
                new QrCodeTask(this.context, generator.apiQrGen, String.valueOf(offsetAmount),
                        generator.sourceId, queryCallback, null).execute();
            }
        } else if (item instanceof PaperItem) {
            PaperItem paper = (PaperItem) item;
            binding.includedBar.titleText.setText(paper.titleShow);
            binding.hintText.setText(paper.payShowRedUp);
            binding.subtitleText.setText(paper.payShowRedDown);
            int enter = Math.max(offsetAmount - paper.max, 0);
            String formatText = paper.descShow
                    .replaceAll("%%enter%%-%%max%%", String.valueOf(enter))
                    .replaceAll("%%max%%", String.valueOf(paper.max))
                    .replaceAll("%%enter%%", String.valueOf(offsetAmount));
            binding.titleText.setText(formatText);
            // Paper items show no QR; the submit button carries the capped amount forward.
            binding.submitButton.setVisibility(View.VISIBLE);
            binding.submitButton.setOnClickListener(v -> onPaperDiscountClick(paper, v));
            binding.iconImage.setVisibility(View.GONE);
        }
    }
}
