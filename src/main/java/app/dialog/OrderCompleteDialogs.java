/*
 * Builds the dialog shown after a successful transaction, choosing its message and vertical button
 * set from the hail data on tripState. There are three cases: a hail recorded near the bh5 point,
 * a hail recorded elsewhere, and no hail at all. Each button records a trip type of "person" or
 * "good" on tripState and starts an EbillExecTask with that state. It then either opens
 * AddPickupFragment or goes home, and dismisses. The dialog is returned through getDialog()
 * without this method showing it.
 */
package app.dialog;

import app.analytics.MeterCommands;
import org.greenrobot.eventbus.EventBus;
import app.fare.EbillExecTask;
import app.net2.ResourceUtils;
import app.net2.TripState;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import reserve.AddPickupFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public abstract class OrderCompleteDialogs {

    // 交易成功對話框
    public static Dialog createCompletionDialog(final MainActivity activity, final TripState tripState) {

        String dialogTitle = "交易成功";

        String secondMessage;
        // This label is used only by the first branch; the second and third branches repeat the
        // same text in their own variables.
        final String noSecondButtonText = "這是送貨上車先收單";

        String firstButtonText;
        final String secondButtonText;
        final String thirdButtonText;

        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setTitle(dialogTitle);
        confirmDialog.setTitleTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // Vertical mode stacks the option buttons, which number two or three depending on the
        // branch.
        confirmDialog.setMode(ConfirmDialog.Mode.MODE_VERTICAL);

        // Order matters: the near-bh5 case must be tested before the plain hasHail case, which
        // would otherwise catch it.
        if (tripState.hasHail() && tripState.isHailNearBh5()) {
            secondMessage = "簽單交易地點與上車點過近。資料異常，會被延款。請補上車點地址。";

            firstButtonText = "乘客下車收款我去補上車地";

            confirmDialog.setMessage(secondMessage);
            // Only this branch enlarges the message text; the other two keep ConfirmDialog's
            // default size.
            confirmDialog.setMessageTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            TextView firstButton = ConfirmDialog.createTextView(activity, firstButtonText, ResourceUtils.getColor(activity, R.color.blue));
            TextView secondButton = ConfirmDialog.createTextView(activity, noSecondButtonText, ResourceUtils.getColor(activity, R.color.blue));

            confirmDialog.addButton(firstButton, new ConfirmDialog.OnButtonClickListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    // The trip type is set before the task is created, so the task is handed a
                    // tripState that already carries it.
                    tripState.setTripType(activity, "person");
                    new EbillExecTask(activity, tripState, null).execute();

                    // Opens AddPickupFragment with no arguments, as the second branch does too.
                    activity.showFragment(new AddPickupFragment());
                    dialog.dismiss();
                }
            });

            confirmDialog.addButton(secondButton, new ConfirmDialog.OnButtonClickListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    // Goods option: type "good", then straight home without opening the pickup
                    // screen.
                    tripState.setTripType(activity, "good");
                    new EbillExecTask(activity, tripState, null).execute();

                    activity.goHome();
                    dialog.dismiss();
                }
            });

        } else if (tripState.hasHail()) {
            secondMessage = "請確認乘客上車時就按路招上車鍵，請注意資料不完整或異常，會被延款。";

            firstButtonText = "我有在乘客上時按上車鍵";
            secondButtonText = "我忘了在乘客上時按上車鍵";
            thirdButtonText = "這是送貨上車先收單";


            confirmDialog.setMessage(secondMessage);

            TextView firstButton = ConfirmDialog.createTextView(activity, firstButtonText, ResourceUtils.getColor(activity, R.color.blue));
            TextView secondButton = ConfirmDialog.createTextView(activity, secondButtonText, ResourceUtils.getColor(activity, R.color.blue));
            TextView thirdButton = ConfirmDialog.createTextView(activity, thirdButtonText, ResourceUtils.getColor(activity, R.color.blue));

            // First option keeps the recorded hail and goes home after billing.
            confirmDialog.addButton(firstButton, new ConfirmDialog.OnButtonClickListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    tripState.setTripType(activity, "person");
                    new EbillExecTask(activity, tripState, null).execute();

                    activity.goHome();
                    dialog.dismiss();
                }
            });

            confirmDialog.addButton(secondButton, new ConfirmDialog.OnButtonClickListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    //補上車
                    tripState.setTripType(activity, "person");
                    // Same "person" billing as the first option, but it then opens
                    // AddPickupFragment instead of going home.
                    new EbillExecTask(activity, tripState, null).execute();

                    activity.showFragment(new AddPickupFragment());
                    dialog.dismiss();
                }
            });

            confirmDialog.addButton(thirdButton, new ConfirmDialog.OnButtonClickListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    tripState.setTripType(activity, "good");
                    new EbillExecTask(activity, tripState, null).execute();

                    dialog.dismiss();
                    activity.goHome();
                }
            });

        } else {
            secondMessage = "路招沒按上車，缺上車地點，資料不完整或異常，會被延款。請依下列情境補上車點地址，避免被押款。";

            firstButtonText = "乘客下車收款我去補上車地";
            secondButtonText = "這是送貨上車先收單";


            confirmDialog.setMessage(secondMessage);

            TextView firstButton = ConfirmDialog.createTextView(activity, firstButtonText, ResourceUtils.getColor(activity, R.color.blue));
            TextView secondButton = ConfirmDialog.createTextView(activity, secondButtonText, ResourceUtils.getColor(activity, R.color.blue));

            confirmDialog.addButton(firstButton, new ConfirmDialog.OnButtonClickListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    //補上車
                    tripState.setTripType(activity, "person");
                    new EbillExecTask(activity, tripState, null).execute();

                    // Setting needClearVoucher to true is what separates this pickup screen from
                    // the ones opened in the other two branches.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("needClearVoucher", true);

                    Fragment fragment = new AddPickupFragment();
                    fragment.setArguments(bundle);

                    activity.showFragment(fragment);
                    dialog.dismiss();
                }
            });

            confirmDialog.addButton(secondButton, new ConfirmDialog.OnButtonClickListener() {
                @Override
                public void onClick(Dialog dialog, View v) {
                    // Posts the meter command built from 8 on the default EventBus before any trip
                    // data changes.
                    EventBus.getDefault().post(MeterCommands.buildMeter(8));

                    // With no hail recorded, this goods path creates one from the current location
                    // so the trip has a pickup before billing.
                    long bh5Timestamp = tripState.getBh5Timestamp();

                    // The hail time is placed 10000 below the bh5 timestamp; for example, a
                    // bh5Timestamp of 50000 gives a hail time of 40000.
                    tripState.setHail(
                            activity,
                            GlobalState.getCurrentLatitude(),
                            GlobalState.getCurrentLongitude(),
                            bh5Timestamp - 10000L
                    );

                    // setHail runs before setTripType and the task, so the billing task is handed
                    // the new hail as well.
                    tripState.setTripType(activity, "good");
                    new EbillExecTask(activity, tripState, null).execute();

                    activity.goHome();
                    dialog.dismiss();
                }
            });
        }

        // Requests a non-cancelable dialog, leaving the buttons, each of which calls dismiss, as
        // the intended way out.
        confirmDialog.setCancelable(false);
        return confirmDialog.getDialog();
    }
}
