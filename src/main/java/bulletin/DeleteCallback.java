/*
 * Finishes a bulletin delete. On success it splits the comma-joined serial string it was built
 * with, removes those serials from the fragment's store and adapter, and hides the loading dialog.
 * On failure it shows the reason and hides the dialog.
 */
package bulletin;

import app.dialog.MessageDialogs;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.ArrayList;

class DeleteCallback implements ResultTask.ResultListener {

    final BulletinListFragment fragment;
    final String ids;

    DeleteCallback(BulletinListFragment fragment, String ids) {
        this.fragment = fragment;
        this.ids = ids;
    }

    public void onResult(String result) {
        // The server's result string is not used; for example, ids "12,15" yields the serials "12"
        // and "15".
        String[] snArray = ids.split(",");
        ArrayList<String> snList = new ArrayList<>();

        for (int i = 0; i < snArray.length; i++) {
            snList.add(snArray[i]);
        }

        fragment.messageStore.deleteBySnList(snList);
        fragment.adapter.removeItems(snList);
        fragment.hideDialog();
    }

    @Override
    public void onSuccess(Object result) {
        onResult((String) result);
    }

    @Override
    public void onFail(String reason) {
        // The reason text from the task is shown to the user as is, and the items stay in place.
        MessageDialogs.showMessage(fragment.activity, "錯誤提示", reason).show();
        fragment.hideDialog();
    }
}
