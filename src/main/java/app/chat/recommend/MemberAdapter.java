package app.chat.recommend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.ItemTwoLabelBinding;
import app.post.PostItemList;
import com.zalsalix.onedrv.onedrive.R;
import model.ChatUser;

/**
 * Rows of PostItemList (the current tab's chat users): name and nickname. A press or a long press
 * reports the row's position to the listener.
 */
public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.Holder> {

    public interface MemberActionListener {
        void onMemberClick(boolean longPress, int pos);
    }

    private final Fragment fragment;
    private final MemberActionListener listener;

    public MemberAdapter(Fragment fragment, MemberActionListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(fragment.getContext())
                .inflate(R.layout.item_two_label, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ChatUser user = PostItemList.getInstance().getItem(position);
        holder.binding.titleView.setText(user == null ? "" : user.getName());
        holder.binding.subtitleView.setText(user == null ? "" : user.getNickname());
        holder.itemView.setOnClickListener(v -> listener.onMemberClick(false, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onMemberClick(true, holder.getAdapterPosition());
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return PostItemList.getInstance().getCount();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ItemTwoLabelBinding binding;

        Holder(View itemView) {
            super(itemView);
            this.binding = ItemTwoLabelBinding.bind(itemView);
        }
    }
}
