package app.bulletin;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A stored bulletin opened for reading: its head, the reply it asks for (ResponseType and
 * ResponseData) and the driver's answer. It travels to the detail screen as a Serializable argument.
 */
public class BulletinMessageDetail implements Serializable {
    private final BulletinItem item;
    private final int responseType;
    private final String responseData;
    private boolean answered;
    private String answer;

    BulletinMessageDetail(BulletinItem item, int responseType, String responseData, boolean answered, String answer) {
        this.item = item;
        this.responseType = responseType;
        this.responseData = responseData;
        this.answered = answered;
        this.answer = answer;
    }

    public BulletinItem getItem() {
        return item;
    }

    public boolean isAnswered() {
        return answered;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(boolean answered, String answer) {
        this.answered = answered;
        this.answer = answer;
    }

    /**
     * Where the driver gives the answer: one choice per entry when ResponseData is an array,
     * otherwise a text box; the answer so far is shown and, once answered, can't be changed. Null
     * when the bulletin asks for no reply (ResponseType 0).
     */
    public View createContentView(Context context) {
        if (responseType == 0) return null;
        try {
            JSONArray options = new JSONArray(responseData);
            RadioGroup group = new RadioGroup(context);
            for (int i = 0; i < options.length(); i++) {
                RadioButton option = new RadioButton(context);
                option.setText(options.optString(i));
                option.setChecked(option.getText().toString().equals(answer));
                option.setEnabled(!answered);
                option.setOnClickListener(v -> answer = ((RadioButton) v).getText().toString());
                group.addView(option);
            }
            return group;
        } catch (JSONException notArray) {
            EditText input = new EditText(context);
            input.setText(answer);
            input.setEnabled(!answered);
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) { answer = s.toString(); }
            });
            return input;
        }
    }

    /** The button that sends the answer; null when no reply is asked for or it was already given. */
    public View createReplyView(Context context) {
        if (responseType == 0 || answered) return null;
        Button button = new Button(context);
        button.setText("回覆");
        return button;
    }

    // The answer goes to ReturnMsgAnswer, beside GetReturnMsgAnswerApi (ReturnMsgAnswerTask), which reads it back as "ans".
    public String getReplyUrl() {
        return "https://msgapi.example/ReturnMsgAnswerApi/ReturnMsgAnswer.ashx";
    }

    public HashMap getReplyForm() {
        HashMap form = new HashMap();
        form.put("send_msg_to_drv_sn", item.getSn());
        form.put("ans", answer == null ? "" : answer);
        return form;
    }
}
