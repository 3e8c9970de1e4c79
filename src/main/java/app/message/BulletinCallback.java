/*
 * Completes a bulletin delete request. On success the ids sent to the server are removed from the
 * local store and from the list. On failure the server's message is shown in an error dialog. Both
 * paths hide the loading dialog.
 */
package app.message;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import app.dialog.MessageDialogs;

import java.util.ArrayList;
import java.util.Arrays;

class BulletinCallback implements ResultTask.ResultListener<String> {
    final BulletinFragment fragment;
    final String ids;

    BulletinCallback(BulletinFragment fragment, String ids) {
        this.fragment = fragment;
        this.ids = ids;
    }

    public void onSuccess(String response) {
        // ids is the comma-separated string given to DeleteMsgTask; for example "a,b" becomes [a,
        // b].
        ArrayList<String> selectedIds = new ArrayList<>(Arrays.asList(this.ids.split(",")));
        BulletinFragment.getRepository(this.fragment).deleteBySnList(selectedIds);
        BulletinFragment.getAdapter(this.fragment).removeItems(selectedIds);
        BulletinFragment.hideDialog(this.fragment);
    }

    public void onFail(String message) {
        MessageDialogs.showMessage(BulletinFragment.getMainActivity(this.fragment), "錯誤提示", message).show();
        BulletinFragment.hideDialog(this.fragment);
    }
}
