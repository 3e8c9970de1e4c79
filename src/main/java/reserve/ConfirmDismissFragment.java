/*
 * Shows a confirm screen whose title, message and button texts come from a JSON string in the
 * "data" argument, with fixed texts as the fallback. onAttach takes the host's task manager and
 * parses the JSON, and onViewCreated puts the texts on the binding. The positive button calls
 * requestA82 on the task manager and then sends the host home. The header's back button navigates
 * back, and the negative button is hidden.
 */
package reserve;

import app.binding.ConfirmBinding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmDismissFragment extends BaseJsonFragment {
    private ConfirmBinding binding;
    private DphTaskManager taskManager;
    private String title;
    private String message = "";
    private String positiveText = "";
    private String negativeText = "";
    private Activity activity;
    private final View.OnClickListener positiveListener = v -> onPositiveClick(v);
    private final View.OnClickListener negativeListener = v -> onNegativeClick(v);

    /**
     * The null check covers a click that arrives before onAttach has set activity.
     */
    private void returnToMain() {
        if (activity != null) {
            ((MainActivity)activity).navigateBack();
        }
    }

    /**
     * The request goes to the task manager before the host switches to home.
     */
    private void onPositiveClick(View v) {
        taskManager.requestA82();
        ((MainActivity)activity).returnToHome();
    }

    private void onNegativeClick(View v) {
        returnToMain();
    }

    /**
     * Fallback texts. negativeText stays empty, and onViewCreated hides the negative button
     * regardless.
     */
    private void setDefaults() {
        title = "確認「主張沒載到」？";
        message = "如您確認「主張沒載到」，會啟動認證程序（如真的沒載到，就不計費）。但發現謊報，每件罰 100 元，並應另需補貼人工費與通訊費。";
        positiveText = "確認「主張沒載到」";
        negativeText = "";
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both casts assume a MainActivity host; any other host throws here.
        activity = (Activity) context;
        taskManager = ((MainActivity)activity).getTaskManager();

        Bundle arguments = getArguments();
        if (arguments != null) {
            String data = arguments.getString("data");
            // When arguments exist, the title is always this fixed text. Only the message and the
            // button texts come from the JSON.
            title = "確認放棄此次載客？";
            try {
                // Expected shape: {"msg": "...", "buttons": ["positive", "negative"]}. A missing
                // msg or buttons key, or bad JSON, throws JSONException, and setDefaults then
                // replaces every text, the title included.
                JSONObject json = new JSONObject(data);
                message = json.getString("msg");
                JSONArray buttons = json.getJSONArray("buttons");
                // isNull is also true for an index past the end, so a one-element buttons array
                // leaves negativeText empty.
                if (!buttons.isNull(0)) {
                    positiveText = (String) buttons.get(0);
                }
                if (!buttons.isNull(1)) {
                    negativeText = (String) buttons.get(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setDefaults();
            }
        } else {
            setDefaults();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (title == null) {
            setDefaults();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ConfirmBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetched again on every start, so a positive click uses the task manager the host
        // currently returns.
        taskManager = ((MainActivity)activity).getTaskManager();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Ensures the title is set before the binding displays it.
        if (title == null) {
            setDefaults();
        }

        binding.titleView.setText(title);
        binding.messageView.setText(message);
        binding.header.titleText.setText("主張沒載到");
        binding.header.backButton.setOnClickListener(negativeListener);
        binding.positiveButton.setText(positiveText);
        binding.negativeButton.setText(negativeText);
        binding.positiveButton.setOnClickListener(positiveListener);
        // The negative text is set, but the button is always hidden; backing out goes through the
        // header instead.
        binding.negativeButton.setVisibility(View.GONE);
    }

}
