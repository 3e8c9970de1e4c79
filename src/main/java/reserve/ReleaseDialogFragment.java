/*
 * Shows a confirmation screen for giving up the current ride, with its message and two button
 * labels taken from a JSON string passed under the "data" argument. If there are no arguments or
 * the JSON cannot be parsed, built-in default texts are used. The positive button calls the task
 * manager's requestA81 and returns home. The negative button opens ConfirmDismissFragment with a
 * message read from shared preferences. The header back button only navigates back.
 */
package reserve;

import app.binding.ConfirmBinding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseDialogFragment extends BaseJsonFragment {

    private Activity activity;
    private DphTaskManager taskManager;
    private ConfirmBinding binding;
    /**
     * Filled in onAttach, either from the argument JSON or by loadDefaultTexts, and read once in
     * onViewCreated, so any change must happen before the view is created.
     */
    private String dialogTitle, dialogMessage, confirmButtonText, cancelButtonText;

    private void navigateBack() {
        if (activity != null) {
            ((MainActivity) activity).navigateBack();
        }
    }

    private void openAlertFragment(View v) {
        // The alert text comes from the "giveUpAlert2" entry in the private "DPH_VARS"
        // preferences. A missing entry gives an empty string, which is passed on as is under the
        // "data" key.
        SharedPreferences prefs = activity.getSharedPreferences("DPH_VARS", Context.MODE_PRIVATE);
        String msg = prefs.getString("giveUpAlert2", "");
        Fragment fragment = new ConfirmDismissFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data", msg);
        fragment.setArguments(bundle);
        ((MainActivity) activity).showFragment(fragment);
    }

    private final View.OnClickListener openAlertListener = this::openAlertFragment;

    private void confirmRelease(View v) {
        // The request is sent first, and goHome is called right away without waiting for any
        // reply.
        taskManager.requestA81();
        ((MainActivity) activity).goHome();
    }

    private final View.OnClickListener confirmReleaseListener = this::confirmRelease;

    private void handleCancel(View v) {
        navigateBack();
    }

    private final View.OnClickListener cancelListener = this::handleCancel;

    /**
     * Replaces all four texts, so a parse failure partway through onAttach discards any values
     * already read from the JSON.
     */
    private void loadDefaultTexts() {
        dialogTitle = "確認放棄此次載客？";
        dialogMessage = "按「無條件離開」，照常收費（吃到飽，可無條件離開，主張派遣）。" +
                "按「主張沒載到」啟動認證程序。";
        confirmButtonText = "是。我要「無條件離開」";
        cancelButtonText = "是。我「主張沒載到」";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        taskManager = ((MainActivity) activity).getTaskManager();
        Bundle args = getArguments();
        if (args != null) {
            String jsonData = args.getString("data");
            // The title is fixed whatever the argument holds; only the message and the two button
            // labels come from the JSON.
            dialogTitle = "確認放棄此次載客？";
            try {
                JSONObject obj = new JSONObject(jsonData);
                dialogMessage = obj.getString("msg");
                JSONArray buttons = obj.getJSONArray("buttons");
                // JSONArray.isNull is true both for a JSON null and for an index past the end, so
                // a one-element array sets only the first label and leaves the second unassigned.
                if (!buttons.isNull(0)) {
                    confirmButtonText = (String) buttons.get(0);
                }
                if (!buttons.isNull(1)) {
                    cancelButtonText = (String) buttons.get(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadDefaultTexts();
            }
        } else {
            loadDefaultTexts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ConfirmBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched here as well as in onAttach, so the click handlers use whatever task manager the
        // activity holds when the fragment starts.
        taskManager = ((MainActivity) activity).getTaskManager();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.titleView.setText(dialogTitle);
        binding.messageView.setText(dialogMessage);
        binding.header.titleText.setText("放棄載客");
        binding.header.backButton.setOnClickListener(cancelListener);
        binding.positiveButton.setText(confirmButtonText);
        binding.negativeButton.setText(cancelButtonText);
        // The positive button gives up the ride directly, while the negative one only opens a
        // further confirmation screen.
        binding.positiveButton.setOnClickListener(confirmReleaseListener);
        binding.negativeButton.setOnClickListener(openAlertListener);
    }

}
