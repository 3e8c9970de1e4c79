/*
 * Shows the user's license details as label/value rows, followed by a change button. onResume
 * fetches the data once through LicenseTask and caches it in licenseInfo; later resumes redraw
 * from that cache without fetching. If the fetch fails, a dialog shows the message, and its button
 * navigates back. When the license data has a non-empty memo, the button first shows the memo in a
 * confirmation dialog, and confirming launches RecommendActivity in change-license mode.
 */
package app.profile;

import app.binding.PanelHeaderBinding;
import app.contract.LicenseDetail;
import app.contract.LicenseInfo;
import app.contract.LicenseTask;
import app.dialog.MessageDialogs;
import app.net2.LoginConfig;
import app.net2.ViewBackgrounds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;
import com.zalsalix.onedrv.onedrive.ui.register.RecommendActivity;

import reserve.BaseJsonFragment;

import java.util.ArrayList;

public class LicenseInfoFragment extends BaseJsonFragment {

    MainActivity activity;
    PanelHeaderBinding binding;
    /**
     * Null until the first successful fetch; onResume checks it to decide between fetching and
     * redrawing, and it is kept for as long as the fragment instance lives.
     */
    LicenseInfo licenseInfo;

    private void renderLicense() {
        // Nothing is drawn before data arrives, and the container keeps whatever it already holds.
        if (licenseInfo == null) {
            return;
        }
        // Cleared because onResume may render the cached data again into the same container.
        binding.headerRow.removeAllViews();
        ArrayList<LicenseDetail> details = licenseInfo.getDetails();
        int index = 0;
        while (index < details.size()) {
            LicenseDetail detail = details.get(index);
            // Each detail becomes a horizontal row holding a bold 22sp label with a colon suffix
            // and a bold 18sp value; the padding values are raw pixels.
            LinearLayout row = new LinearLayout(activity);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(rowParams);
            row.setPadding(20, 20, 0, 20);

            TextView label = new TextView(activity);
            label.setText(detail.getItemDesc() + ":  ");
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
            label.setTypeface(null, Typeface.BOLD);

            TextView value = new TextView(activity);
            value.setText(detail.getValDesc());
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            value.setTypeface(null, Typeface.BOLD);

            row.addView(label);
            row.addView(value);
            binding.headerRow.addView(row);
            index++;
        }

        Button button = new Button(activity);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 20 on the left, top and right, and none below.
        buttonParams.setMargins(20, 20, 20, 0);
        button.setLayoutParams(buttonParams);
        button.setText("修改");
        // With a non-empty memo, a tap goes through confirmChange, which shows the memo before
        // anything else happens.
        if (licenseInfo.getMemo().length() != 0) {
            button.setOnClickListener(this::confirmChange);
        } else {
            // no notice to confirm: open the license upload screen right away
            Intent intent = new Intent(activity, RecommendActivity.class);
            // Same extras as openRegistration; the login state is passed as its enum ordinal, an
            // int.
            intent.putExtra("LOGIN_STATE", LoginConfig.LoginState.LOGIN_OK.ordinal());
            intent.putExtra("UPLOAD_IS_CHANGE_LICENSE", true);
            startActivity(intent);
        }
        ViewBackgrounds.applyStyledTextColors(activity, button, "#007AFF", "#FFFFFF", 15, 30, "修改");
        binding.headerRow.addView(button);
    }

    private void loadLicense() {
        // The task is not kept in a field; on success the result is stored before rendering, so
        // later resumes can redraw without fetching.
        new LicenseTask(activity, new AsyncTaskCallback() {
            public void onLicense(LicenseInfo info) {
                LicenseInfoFragment.this.licenseInfo = info;
                LicenseInfoFragment.this.renderLicense();
            }

            @Override
            public void onSuccess(Object result) {
                onLicense((LicenseInfo) result);
            }

            @Override
            public void onFail(String message) {
                // Closing the dialog leaves the screen, and licenseInfo stays null, so a later
                // visit fetches again.
                MessageDialogs.showMessageWithButton(LicenseInfoFragment.this.activity, "提示", message, "確定", () -> {
                    closeScreen();
                }).show();
            }

            private void closeScreen() {
                LicenseInfoFragment.this.activity.navigateBack();
            }
        }).execute(); // AbsAsyncTask.AsyncTaskCallback
    }

    /**
     * Launched from the confirm dialog, with the same two extras that renderLicense uses.
     */
    private void openRegistration() {
        Intent intent = new Intent(activity, RecommendActivity.class);
        intent.putExtra("LOGIN_STATE", LoginConfig.LoginState.LOGIN_OK.ordinal());
        intent.putExtra("UPLOAD_IS_CHANGE_LICENSE", true);
        startActivity(intent);
    }

    private void confirmChange(View view) {
        // The cancel action is empty, so that choice only closes the dialog; only "確認修改" leads to
        // openRegistration.
        MessageDialogs.showDialog(activity, "注意", licenseInfo.getMemo(), "取消", () -> {
        }, "確認修改", this::openRegistration).show();
    }

    private void navigateBack(View view) {
        activity.navigateBack();
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires a MainActivity host; navigation and row creation both use this reference.
        activity = (MainActivity) context;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = PanelHeaderBinding.inflate(inflater, container, false);
        binding.includedPanel.titleText.setText("證照資料");
        binding.includedPanel.backButton.setOnClickListener(view -> {
            navigateBack(view);
        });
        return binding.getRoot();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        // Fetches only when no data is cached; otherwise it redraws from the cache into the
        // container that onCreateView supplied.
        if (licenseInfo == null) {
            loadLicense();
        } else {
            renderLicense();
        }
    }
}
