/*
 * Turns a tap on a list row into an options dialog offering to edit or delete that row's Category.
 */
package reserve;

import android.util.Pair;
import android.view.View;

import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;

import chat2.Category;

class ItemClickListener implements ClickableRecyclerView.OnItemClickListener {

    final RoomMessageFragment fragment;

    ItemClickListener(RoomMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View item, int position) {
        // 獲取點擊的消息
        Category selectedMessage = (Category) RoomMessageFragment.getAdapter(fragment).getItem(position);

        // 顯示選項對話框
        ChatFragment.OptionDialog.createDialog(fragment.requireContext(), "", "",
                        new Pair<>("編輯該筆罐頭訊息", new EditConfirmCallback(this, selectedMessage)),
                        new Pair<>("刪除該筆罐頭訊息", new DeleteConfirmCallback(this, selectedMessage)))
                .show();
    }
}
