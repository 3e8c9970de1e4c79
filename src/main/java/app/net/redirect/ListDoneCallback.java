/*
 * Completion callback for the new-order-flag request: on success it re-runs the fragment's device
 * login so the menu gets rebuilt, and on failure it only stops the loader.
 */
package app.net.redirect;

import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

class ListDoneCallback implements AsyncTaskCallback<Void> {
    final DevToolsFragment fragment;

    ListDoneCallback(DevToolsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Void result) {
        DevToolsFragment.registerDeviceFor(fragment, DevToolsFragment.getResultListener(fragment));
    }

    @Override
    public void onFail(String message) {
        fragment.loader.stop();
    }

}
