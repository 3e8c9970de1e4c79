/*
 * Shows a fetched help page in MainActivity's web view. onSuccess casts the result to an HTML
 * string and passes it to showHelpContent, which marks the current help parameters as loaded,
 * shows the toolbar, hides the floating help button, loads the HTML against the help base URL, and
 * wires the back button to reverse that visibility swap.
 */
package com.zalsalix.onedrv.onedrive;

import app.state.GlobalState;

import android.util.Log;
import android.view.View;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

class HelpWebCallback implements AsyncTaskCallback {

    HelpWebCallback(MainActivity activity) {
        this.activity = activity;
    }

    final MainActivity activity;

    public void showHelpContent(String content) {
        Log.d("Help_Web_Api", content);
        // A finishing activity is left alone, so a late network result cannot touch views that are
        // being torn down.
        if (activity.isFinishing()) return;
        // Recording the current helpParam as the loaded data lets MainActivity.onHelpButtonClicked
        // reopen the toolbar without a new request while the help parameters are still the same
        // object.
        MainActivity.setHelpData(activity, MainActivity.getHelpParam(activity));

        MainActivity.getBinding(activity)
                .toolbar
                .setVisibility(View.VISIBLE);
        MainActivity.getHelpButton(activity).setVisibility(View.GONE);
        MainActivity.getBinding(activity)
                .webView
                .loadDataWithBaseURL(GlobalState.getHelpWebUrl(activity),
                        content,
                        "text/html",
                        "utf-8", "");
        MainActivity.getBinding(activity)
                .actions
                .backButton
                .setOnClickListener(this::onHelpBackClicked);
    }

    private void onHelpBackClicked(View v) {
        MainActivity.getBinding(activity)
                .toolbar
                .setVisibility(View.GONE);
        MainActivity.getHelpButton(activity).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(Object o) {
        showHelpContent((String) o);
    }

    @Override
    public void onFail(String message) {

    }
}
