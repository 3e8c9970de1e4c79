package member;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Grid of payment choices; a tap reports the tapped item's id to the listener.
 */
public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.Holder> {
    private final ArrayList<MemberItem> items;
    private Consumer<Object> onItemSelected;

    public MemberAdapter(ArrayList<MemberItem> items) {
        this.items = items;
    }

    public void setOnItemSelected(Consumer<Object> listener) {
        this.onItemSelected = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MemberItem item = items.get(position);
        holder.icon.setImageResource(item.iconRes);
        holder.title.setText(item.title);
        holder.itemView.setOnClickListener(v -> {
            if (onItemSelected != null) {
                onItemSelected.accept(item.id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.member_icon);
            title = view.findViewById(R.id.member_title);
        }
    }
}
