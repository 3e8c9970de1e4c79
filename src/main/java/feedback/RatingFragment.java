/*
 * Shows a rating screen for one work order: the user picks stars and an optional comment sent
 * through CommentTask, reports a correction through a dialog that runs CorrectionSubmitTask, or
 * dials customer service. Order matters: onAttach stores the MainActivity, onCreate reads workId,
 * info and correctSent, onCreateView inflates binding, and onViewCreated builds the views and
 * dialog before wiring the listeners. The static getters let SubmitCallback reach the private
 * activity, dialog and bindings. The skip path and both CommentTask outcomes remove the
 * rateWorkid, rateInfo and rateCorrectAddressSent preferences and then reset or clear the
 * activity's UI.
 */
package feedback;

import app.binding.EditRowBinding;
import app.binding.RatingBinding;
import app.dialog.ButtonDialog;
import app.net2.PrefsHelper;
import app.net2.ResourceUtils;
import app.net2.ViewBackgrounds;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.AsyncResultCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.CommentTask;

import reserve.BaseJsonFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * workId, info and correctSent come from the arguments when present, otherwise from saved state.
 */
public class RatingFragment extends BaseJsonFragment {
    private MainActivity activity;
    private String workId;
    private String info;
    /**
     * These sizes feed the ViewBackgrounds styling calls in setupViews; the comment input passes
     * 30 where the buttons pass largeTextSize.
     */
    private final int smallTextSize = 17;
    private final int largeTextSize = 24;
    private ButtonDialog dialog;
    private EditRowBinding dialogBinding;
    /**
     * When true, setupViews disables the report button as soon as the view is built.
     */
    private boolean correctSent = false;
    private RatingBinding binding;
    /**
     * Being static, it outlives every fragment instance, and its tasks run one after another in
     * the order they are submitted.
     */
    private static final ExecutorService commentExecutor = Executors.newSingleThreadExecutor();

    /**
     * These static accessors exist for SubmitCallback, a separate class; each returns the field as
     * it stands, so activity is null before onAttach and dialog and dialogBinding are null before
     * buildDialog.
     */
    static MainActivity getActivity(RatingFragment fragment) {
        return fragment.activity;
    }

    static ButtonDialog getDialog(RatingFragment fragment) {
        return fragment.dialog;
    }

    static EditRowBinding getDialogBinding(RatingFragment fragment) {
        return fragment.dialogBinding;
    }

    static RatingBinding getBinding(RatingFragment fragment) {
        return fragment.binding;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BaseBundle args = getArguments();
        // Arguments win over saved state: when arguments exist, savedInstanceState is ignored even
        // if present. With neither, workId and info stay null and correctSent stays false.
        if (args != null) {
            workId = args.getString("workid", "");
            info = args.getString("info", "");
            correctSent = args.getBoolean("isCorrectSent", false);
        } else if (savedInstanceState != null) {
            workId = savedInstanceState.getString("workid", "");
            info = savedInstanceState.getString("info", "");
            correctSent = savedInstanceState.getBoolean("isCorrectSent", false);
        }

        // activity must already be set by onAttach, or this throws.
        activity.hideBottomBar();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys match the ones read in onCreate, so a recreated fragment without arguments gets its
        // values back.
        bundle.putString("workid", workId);
        bundle.putString("info", info);
        bundle.putBoolean("isCorrectSent", correctSent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // binding exists only after onCreateView; the listeners and setupViews depend on it.
        binding = RatingBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
        bindListeners();
    }

    RatingBar.OnRatingBarChangeListener ratingListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // A rating of 0 restores the same label setupViews sets at start; any nonzero rating,
            // such as 3 stars, switches to the send label.
            binding.submitButton.setText(rating == 0 ? "略過評分" : "送出");
        }
    };

    /**
     * Success and failure are handled the same way here: status, title, message and exception are
     * ignored, the three rate* preferences are removed and the activity clears its UI.
     */
    AsyncResultCallback taskCallback = new AsyncResultCallback() {
        @Override
        public void onSuccess(Object result) {
            clearAfterSuccess((String) result);
        }

        @Override
        public void onFailure(Object result, String title, String message, Exception exception) {
            clearAfterError((String) result, title, message, exception);
        }

        public void clearAfterError(String status, String title, String message, Exception exception) {
            PrefsHelper.removePref(activity, PrefsHelper.dphVarsPrefs, "rateWorkid");
            PrefsHelper.removePref(activity, PrefsHelper.dphVarsPrefs, "rateInfo");
            PrefsHelper.removePref(activity, PrefsHelper.dphVarsPrefs, "rateCorrectAddressSent");
            activity.clearUi();
        }

        public void clearAfterSuccess(String status) {
            PrefsHelper.removePref(activity, PrefsHelper.dphVarsPrefs, "rateWorkid");
            PrefsHelper.removePref(activity, PrefsHelper.dphVarsPrefs, "rateInfo");
            PrefsHelper.removePref(activity, PrefsHelper.dphVarsPrefs, "rateCorrectAddressSent");
            activity.clearUi();
        }
    };

    /**
     * The method reference is built when the field is initialised, but binding is read only when a
     * click arrives, after onCreateView.
     */
    View.OnClickListener rateClickListener = this::onRateClick;

    View.OnClickListener dialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:12345"));
            activity.startActivity(intent);
        }
    };

    private void onRateClick(View view) {
        // Zero stars means skip: nothing is sent, the activity is reset and the stored rate*
        // preferences are removed.
        if (binding.ratingBar.getRating() == 0) {
            activity.onReset();
            PrefsHelper.removePref(activity, PrefsHelper.dphVarsPrefs, "rateWorkid");
            PrefsHelper.removePref(activity, PrefsHelper.dphVarsPrefs, "rateInfo");
            PrefsHelper.removePref(activity, PrefsHelper.dphVarsPrefs, "rateCorrectAddressSent");
            return;
        }

        String comment = binding.commentInput.getText().toString();
        // A non-empty comment is wrapped in double braces, so "late" is sent as "{{late}}"; an
        // empty comment is sent as an empty string.
        if (comment.length() != 0) {
            comment = "{{" + comment + "}}";
        }
        // All submits share one single-thread executor.
        new CommentTask(workId, (int) binding.ratingBar.getRating(), comment, taskCallback).executeOnExecutor(commentExecutor, new String[0]);
        // Dimming and disabling the button stops a second tap from queueing another CommentTask
        // for the same work order.
        binding.submitButton.setAlpha(0.2f);
        binding.submitButton.setEnabled(false);
    }

    private void onEditClick(View view) {
        // The edit text is cleared on every open so an earlier draft never appears in the dialog.
        dialogBinding.editText.setText("");
        dialog.getDialog().show();
    }

    /**
     * buildDialog must run here before the report button can be clicked, because onEditClick and
     * submitCorrection use dialog and dialogBinding.
     */
    private void setupViews() {
        binding.header.leftButton.setVisibility(View.INVISIBLE);
        binding.header.rightButton.setVisibility(View.INVISIBLE);
        binding.header.titleText.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        binding.header.titleText.setText("給予評價");

        // Setup dialog
        buildDialog();

        // The click listener is still attached below, but a disabled button receives no clicks.
        if (correctSent) {
            binding.reportButton.setBackgroundColor(ResourceUtils.getColor(activity, R.color.green));
            binding.reportButton.setAlpha(0.2f);
            binding.reportButton.setEnabled(false);
        }
        binding.reportButton.setOnClickListener(this::onEditClick);

        // Set text sizes and styling
        binding.titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        binding.infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        binding.infoText.setText(info);
        Drawable ratingDrawable = ResourceUtils.getDrawable(activity, R.drawable.ratingbar_color_orange);
        // The tiled progress drawable is what the rating bar draws for its stars.
        binding.ratingBar.setProgressDrawableTiled(ratingDrawable);
        binding.ratingPromptText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        binding.titleText.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        binding.ratingPromptText.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        binding.infoText.setTextColor(ResourceUtils.getColor(activity, R.color.textColor));
        binding.infoText.setTextColor(ResourceUtils.getColor(activity, R.color.notice));

        // Apply styled text
        ViewBackgrounds.applyStyledTextColors(activity, binding.commentInput, "#F2F2F2", "#000000", smallTextSize, 30, "");
        ViewBackgrounds.applyStyledText(activity, binding.submitButton, 3, smallTextSize, largeTextSize, "略過評分");
        ViewBackgrounds.applyStyledTextColors(activity, binding.callButton, "#F68A29", "#FFFFFF", smallTextSize, largeTextSize, "致電客服");
    }

    /**
     * The dialog input and action button are disabled while the request runs; SubmitCallback
     * re-enables the button on either outcome and the input only on failure.
     */
    private void submitCorrection(View view) {
        String content = dialogBinding.editText.getText().toString();
        new CorrectionSubmitTask(activity, workId, content, new SubmitCallback(this)).execute();
        dialogBinding.editText.setEnabled(false);
        dialogBinding.actionButton.setText("發送中");
        dialogBinding.actionButton.setEnabled(false);
        dialogBinding.actionButton.setAlpha(0.2f);
    }

    private void bindListeners() {
        binding.ratingBar.setOnRatingBarChangeListener(ratingListener);
        binding.submitButton.setOnClickListener(rateClickListener);
        binding.callButton.setOnClickListener(dialClickListener);
    }

    /**
     * Needs activity, so it can run only after onAttach; the dialog shows info as its message and
     * hosts an EditRowBinding row as its content.
     */
    private void buildDialog() {
        dialog = new ButtonDialog(activity);
        dialog.setTitle("反映地址或導航有誤");
        dialog.setMessage(info);
        dialog.setLogoVisible(false);
        dialog.setCloseButtonVisible(true);
        dialogBinding = EditRowBinding.inflate(activity.getLayoutInflater());
        dialog.addContent(dialogBinding.getRoot());
        dialogBinding.actionButton.setText("送出");
        dialogBinding.actionButton.setOnClickListener(this::submitCorrection);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, otherwise this cast throws a ClassCastException.
        activity = (MainActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with hideBottomBar in onCreate.
        activity.showBottomBar();
    }

}
