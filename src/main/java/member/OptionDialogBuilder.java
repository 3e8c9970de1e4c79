package member;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import java.util.function.Consumer;

/**
 * Asks for the mvpn of the driver whose wallet is to be shown and reports it to the select
 * listener when confirmed.
 */
public class OptionDialogBuilder {
    private final Context context;
    private boolean cancelable = true;
    private Consumer<Object> onSelect;

    public OptionDialogBuilder(Context context) {
        this.context = context;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnSelectListener(Consumer<Object> listener) {
        this.onSelect = listener;
    }

    public Dialog build() {
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint("司機代號");
        return new AlertDialog.Builder(context)
                .setTitle("切換司機")
                .setView(input)
                .setCancelable(cancelable)
                .setNegativeButton("取消", null)
                .setPositiveButton("確定", (dialog, which) -> {
                    if (onSelect != null) {
                        onSelect.accept(input.getText().toString());
                    }
                })
                .create();
    }
}
