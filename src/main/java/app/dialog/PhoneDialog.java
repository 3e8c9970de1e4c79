/*
 * Offers ways to reach a passenger or support by dialing one of two fixed numbers through the
 * system dialer. When GlobalState.pointsText is "1" and the host is MainActivity, it also offers a
 * passenger or service chat for GlobalState.activeWorkId. The constructor calls init, which
 * inflates the layout with the NoAnimDialog style, sizes the window, looks up the views and sets
 * the chat buttons' visibility. init then stores the dialog and wires texts and listeners in
 * setupContent. show displays the result.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

public
class PhoneDialog {
    /**
     * Stored by init before setupContent runs. The listener fields below read it only at click
     * time, so they work even though they are created before init.
     */
    Dialog dialog;
    Activity activity;

    TextView titleView;
    TextView subtitleView;

    TextView customerChatButton;
    TextView serviceChatButton;

    TextView dialButton;
    TextView vpnDialButton;
    TextView cancelButton;

    /**
     * Reads activeWorkId at tap time rather than at build time, so it follows any change made in
     * between. On a host that is not MainActivity it only dismisses.
     */
    View.OnClickListener customerChatListener = view -> {
        dialog.dismiss();

        String workId = GlobalState.activeWorkId;
        Activity activity = PhoneDialog.this.activity;

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).gotoChatActivity(workId, false);
        }
    };

    /**
     * Same as customerChatListener except that it passes true where that listener passes false.
     */
    View.OnClickListener serviceChatListener = view -> {
        dialog.dismiss();

        String workId = GlobalState.activeWorkId;
        Activity activity = PhoneDialog.this.activity;

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).gotoChatActivity(workId, true);
        }
    };

    /**
     * ACTION_DIAL fills the number into the dialer without placing the call. The dialog is closed
     * after the dialer activity is started.
     */
    View.OnClickListener dialListener = view -> {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:555000"));
        activity.startActivity(intent);
        dialog.dismiss();
    };

    View.OnClickListener vpnDialListener = view -> {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:99555000"));
        activity.startActivity(intent);
        dialog.dismiss();
    };

    View.OnClickListener cancelListener = view -> dialog.dismiss();

    /**
     * A transparent window background leaves only the layout's own drawing visible. MATCH_PARENT
     * width with WRAP_CONTENT height makes the window span the screen width but be only as tall as
     * its content.
     */
    protected void configureWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = window.getAttributes();
        params.width  = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    private void setupButton(TextView button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setTextColor(Color.parseColor("#007AFF"));
    }

    /**
     * The text must be non-null. An empty string hides the view with GONE instead of showing blank
     * text.
     */
    private void setTextOrHide(TextView textView, String text) {
        if (text.equals("")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
        }
    }

    private void setText(TextView textView, String text) {
        textView.setText(text);
    }

    private void setupContent(boolean toService) {
        if (!toService) {
            setText(titleView, "撥打555000接通乘客");
        } else {
            setText(titleView, "撥打555000接通客服");
        }

        // Passing an empty string means the subtitle is always hidden.
        setTextOrHide(subtitleView, "");

        // Only the exact string "1" counts, and pointsText must be non-null. Any other value gives
        // 0 and leaves the chat buttons without text or listeners.
        int points = GlobalState.pointsText.equals("1")? 1 : 0;
        boolean isMainActivity = activity instanceof MainActivity;
        if (points == 1 && isMainActivity) {
            setupButton(customerChatButton, "乘客聊天室", customerChatListener);
            setupButton(serviceChatButton, "客服聊天室", serviceChatListener);
        }

        setupButton(dialButton, "一般用戶撥打電話", dialListener);
        setupButton(vpnDialButton, "遠傳MVPN撥打電話", vpnDialListener);
        setupButton(cancelButton, "取消撥號", cancelListener);
    }

    private void init(Activity activity, boolean toService) {
        this.activity = activity;

        Dialog dialog = new Dialog(activity, R.style.NoAnimDialog);
        dialog.setContentView(R.layout.fragment_phone_dialog);

        configureWindow(dialog);

        titleView = dialog.findViewById(R.id.common_title);
        subtitleView = dialog.findViewById(R.id.common_body);

        customerChatButton = dialog.findViewById(R.id.passengerChat);
        serviceChatButton = dialog.findViewById(R.id.serviceChat);
        dialButton = dialog.findViewById(R.id.dialPhone);
        vpnDialButton = dialog.findViewById(R.id.VMDNPhone);
        cancelButton = dialog.findViewById(R.id.cancel);

        int points = GlobalState.pointsText.equals("1")? 1 : 0;
        // When pointsText is not "1", the chat buttons keep whatever visibility the layout
        // defines.
        if (points == 1) {
            boolean isMainActivity = activity instanceof MainActivity;
            if (isMainActivity) {
                customerChatButton.setVisibility(View.VISIBLE);
                serviceChatButton.setVisibility(View.VISIBLE);
            } else {
                customerChatButton.setVisibility(View.GONE);
                serviceChatButton.setVisibility(View.GONE);
            }
        }

        this.dialog = dialog;

        // Runs after the dialog field is set, because the listeners it wires dismiss that dialog.
        setupContent(toService);
    }

    public void show() {
        dialog.show();
    }

    public PhoneDialog(Activity activity) {
        init(activity, false);
    }
}
