package app.dialog;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.analytics.CommandFactory;
import app.binding.ButtonPanelBinding;
import app.dph.ZListDialogData;

/**
 * The Z-list alarm (TopicSyncHelper): the alarm's message and one button, whose label counts the
 * alarm's countdown down in seconds, e.g. "前往(30)". The button opens the alarm's page with its
 * para; when the countdown runs out the dialog closes without opening it.
 */
public class AlarmDialog extends ActionDialog {
    private final ZListDialogData data;
    private CountDownTimer timer;

    public AlarmDialog(ZListDialogData data) {
        super("", data.getMessage(), data.getButtonText() + "(" + data.getCountdown() + ")",
                () -> EventBus.getDefault().post(CommandFactory.buildJumpTab(data.getPage(), data.getPara())));
        this.data = data;
    }

    /**
     * The form the system uses to re-create a shown alarm, as after a rotation. Its data is not
     * kept, so its countdown is 0 and it closes at once.
     */
    public AlarmDialog() {
        this(new ZListDialogData("", 0, "", "", 0, "", new JSONObject()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView button = (TextView) ButtonPanelBinding.bind(view).contentLayout.getChildAt(0);
        timer = new CountDownTimer(data.getCountdown() * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                button.setText(data.getButtonText() + "(" + (millisUntilFinished + 999) / 1000 + ")");
            }

            @Override
            public void onFinish() {
                dismissAllowingStateLoss();
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        timer.cancel();
        super.onDestroyView();
    }
}
