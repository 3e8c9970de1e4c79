/*
 * Shows a loading dialog with an animated indicator and a message, which the user cannot dismiss.
 * onAttach takes the message from the "text" argument. onCreateView inflates the layout, gives the
 * window a transparent background and makes the dialog non-cancelable. onViewCreated installs the
 * indicator and the message.
 */
package ui;

import app.binding.LoadingStatusBinding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import indicator.LoadingIndicator;

public class LoadingDialog extends DialogFragment {
    private LoadingStatusBinding binding;
    private Bundle args;
    private Context context;
    private String text = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.args = getArguments();
        if (this.args != null) {
            // The fallback applies only when arguments exist but lack "text". With no arguments at
            // all, text stays the empty string.
            this.text = this.args.getString("text", "請稍後...");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.binding = LoadingStatusBinding.inflate(layoutInflater, viewGroup, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Blocks dismissal by the back key and by touches outside, so the caller must dismiss the
        // dialog in code.
        getDialog().setCancelable(false);
        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // A new indicator instance is set each time the view is created.
        this.binding.progress.setIndicator(new LoadingIndicator());
        this.binding.detailText.setText(this.text);
    }
}
