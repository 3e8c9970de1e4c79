/*
 * Shows a form for composing a room message, or for editing one when a Category is handed in, and
 * sends it through RegisterTask. newInstance stores the room and the optional category as
 * arguments. onViewCreated looks up the views, fills the type spinner and, when there is a
 * category, prefills the fields. onResume then applies dark-mode colors and attaches the
 * listeners, so every view field must be bound before the first resume. The spinner position is
 * kept in selectedType and sent one-based, and the send button shows a loading dialog that the
 * task's listener dismisses after it shows the result.
 */
package reserve;

import app.state.GlobalState;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.dialog.DialogHelper;
import app.dialog.MessageDialogs;

import app.net2.ViewBackgrounds;

import chat2.Category;
import chat2.Room;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import loading.DialogFactory;

import tasks.RegisterTask;

public class MessageSendFragment extends Fragment {

    /**
     * Spinner entries in display order; a position here plus one is the type string that is sent,
     * so position 0 is sent as "1" and position 3 as "4", and a category's stored type is read
     * back by the reverse mapping.
     */
    private static final String[] typeOptions = new String[]{"隊員上傳", "站務訊息", "語音訊息", "校正車數"};

    /**
     * 0, the first option, or the handed message's type, until the spinner reports a selection.
     */
    private int selectedType;

    private TextView labelTop, labelMiddle, labelLower, labelBottom, titleText, backButton, sendButton;
    private EditText titleInput, voiceInput, contentInput;
    private Spinner typeSpinner;
    private ArrayAdapter typeAdapter;
    private Dialog loadingDialog;

    /**
     * Both arguments are stored as given; a null Category leaves the form empty in onViewCreated,
     * and the room is read back from the arguments when the message is sent.
     */
    public static MessageSendFragment newInstance(Room room, Category canMsg) {
        MessageSendFragment fragment = new MessageSendFragment();
        Bundle args = new Bundle();
        args.putSerializable("room", room);
        args.putSerializable("can_msg", canMsg);
        fragment.setArguments(args);
        return fragment;
    }

    private void initUi() {
        applyTheme();
        setListeners();
    }

    /**
     * Runs on every resume, so each resume replaces the listeners set by the one before it.
     */
    private void setListeners() {
        backButton.setOnClickListener(view -> ((MainActivity) requireActivity()).goBack());
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectedType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sendButton.setOnClickListener(view -> {
            String title = titleInput.getText().toString();
            String voiceGroup = voiceInput.getText().toString();
            // Converts the zero-based spinner position to the one-based type the task takes; for
            // example, position 2 becomes "3".
            String type = String.valueOf(selectedType + 1);
            String content = contentInput.getText().toString();

            // Shown before the task starts; each result callback dismisses it only after building
            // its own dialog, so it stays up for the whole request.
            loadingDialog.show();

            ResultTask.ResultListener<String> listener = new ResultTask.ResultListener<String>() {
                @Override
                public void onSuccess(String message) {
                    // The result dialog takes the loading dialog's context, which was captured
                    // when the view was created, so it does not call requireContext, which throws
                    // once the fragment is detached.
                    MessageDialogs.showMessageWithAction(loadingDialog.getContext(), "提示", message, new DialogHelper.OnActionListener() {
                        @Override
                        public void onAction() {
                            // Leaving after the user acknowledges success goes through the same
                            // goBack path as the back button, unless the page has already left.
                            if (isAdded()) backButton.performClick();
                        }
                    }).show();
                    loadingDialog.dismiss();
                }

                @Override
                public void onFail(String message) {
                    MessageDialogs.showMessage(loadingDialog.getContext(), "錯誤提示", message).show();
                    loadingDialog.dismiss();
                }
            };

            // The task receives the room from the arguments plus the four form values as raw
            // strings, and empty inputs are passed on as empty strings.
            RegisterTask task = new RegisterTask((Room) getArguments().getSerializable("room"), title, voiceGroup, type, content, listener);
            task.start();
        });
    }

    /**
     * Colors follow GlobalState.darkMode as it is at each resume, so a mode change shows the next
     * time the page resumes.
     */
    private void applyTheme() {
        titleText.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        backButton.setCompoundDrawablesWithIntrinsicBounds(GlobalState.darkMode ? R.drawable.s_back : R.drawable.g1_back, 0, 0, 0);

        labelTop.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        labelMiddle.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        labelLower.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        labelBottom.setTextColor(Color.parseColor(GlobalState.darkMode ? "#FFFFFF" : "#000000"));
        ViewBackgrounds.applyStyledText(requireContext(), sendButton, 3, 17, 24, "更新");
        ViewBackgrounds.applyBackgroundColor(requireContext(), titleInput, "#F2F2F2", 17);
        ViewBackgrounds.applyBackgroundColor(requireContext(), voiceInput, "#F2F2F2", 17);
        ViewBackgrounds.applyBackgroundColor(requireContext(), contentInput, "#F2F2F2", 17);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.post_order, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Theme and listeners are applied here, not in onViewCreated, and this relies on
        // onViewCreated having already bound every view field.
        initUi();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        labelTop = view.findViewById(R.id.txt_car_title);
        labelMiddle = view.findViewById(R.id.txt_nickname);
        labelLower = view.findViewById(R.id.txt_phone_title);
        labelBottom = view.findViewById(R.id.txt_count);

        titleText = view.findViewById(R.id.txt_title);
        backButton = view.findViewById(R.id.btn_back);
        sendButton = view.findViewById(R.id.btn_save);
        titleInput = view.findViewById(R.id.edit_title);
        voiceInput = view.findViewById(R.id.edit_car);
        typeSpinner = view.findViewById(R.id.spinner);
        contentInput = view.findViewById(R.id.edit_multiline);
        // Created once per view, so the send listener and both result callbacks share this one
        // dialog instance.
        loadingDialog = DialogFactory.createLoadingDialog(requireContext());

        typeAdapter = new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, typeOptions);
        typeSpinner.setAdapter(typeAdapter);

        Room room = (Room) getArguments().getSerializable("room");

        Category category = (Category) getArguments().getSerializable("can_msg");
        if (category != null) {
            titleInput.setText(category.getAddressLocal());
            voiceInput.setText(category.getVoiceGroup());
            // The stored type is parsed as a one-based number and shifted to a spinner position,
            // so "4" selects position 3. selectedType is assigned directly as well, so a send
            // before any selection callback still uses it. A non-numeric value throws
            // NumberFormatException.
            typeSpinner.setSelection(selectedType = Integer.parseInt(category.getPhoneLocal()) - 1);
            contentInput.setText(category.getContent());
        }

    }
}
