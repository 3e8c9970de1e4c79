/*
 * Backs a RecyclerView list of BulletinItem rows. Each row shows a title, three lines of content,
 * a status label and an unread dot, plus a checkbox for picking several rows. Selection lives in
 * each item's own selected flag, and selectedCount mirrors the total: every single or bulk change
 * adjusts it by hand rather than recounting. Changes that alter rows or the count are posted to a
 * main-thread handler, where notifyDataSetChanged and the OnSelectionChangedListener run. setItems
 * replaces the list and zeroes the count without notifying anyone.
 */
package app.selection;

import app.binding.ItemRowBinding;

import app.bulletin.BulletinItem;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.R;
import java.util.ArrayList;

import app.net2.ResourceUtils;
import app.net2.ViewBackgrounds;

public class SelectableListAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, where row position equals index. Each item's getSn serves as its id for
     * lookup, removal, marking read and getSelectedIds.
     */
    ArrayList<BulletinItem> items = new ArrayList<>();
    Context context;
    Handler handler;
    /**
     * Running count of items whose isSelected is true. toggleItem, selectAll, deselectAll and
     * removeItems keep it in step, and it is the value reported to the selection listener.
     */
    int selectedCount = 0;
    OnSelectionChangedListener selectionListener;
    OnItemClickListener itemClickListener;

    public SelectableListAdapter(Context context) {
        this.context = context;
        // Handler on the main looper, so posted refreshes and listener callbacks run on the UI
        // thread whatever thread calls the public methods.
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Joins the getSn of selected items in list order with commas and no trailing separator. If a
     * and c of [a, b, c] are selected, the result is "a,c"; with nothing selected it is an empty
     * string.
     */
    public String getSelectedIds() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                // A comma goes only before the second and later ids.
                if (ids.length() != 0) {
                    ids.append(",");
                }
                ids.append(items.get(i).getSn());
            }
        }
        return ids.toString();
    }

    /**
     * Each id removes at most the first item whose getSn matches. Ids with no match are ignored.
     */
    public void removeItems(final ArrayList itemIds) {
        // For each id the inner search restarts at index 0, so the work grows as ids times items.
        for (int i = 0; i < itemIds.size(); i++) {
            for (int j = 0; j < items.size(); j++) {
                if (((String) itemIds.get(i)).equals(items.get(j).getSn())) {
                    // The count drops before removal so that it still equals the number of
                    // selected items left.
                    if (items.get(j).isSelected()) selectedCount--;
                    items.remove(j);
                    // Stops at the first match, since the list has just shifted under index j.
                    break;
                }
            }
        }
        // A single refresh is posted after all removals and delivers the new count to the
        // listener.
        handler.post(this::refreshAndNotifySelection);
    }

    /**
     * Matches on getSn. Returns null when no item matches.
     */
    public BulletinItem findItem(String id) {
        for (int i = 0; i < items.size(); i++) {
            // A null id matches nothing, because equals(null) is false.
            if (items.get(i).getSn().equals(id)) {
                return items.get(i);
            }
        }
        return null;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Binds one row. Both click lambdas capture the position given here, so they act on whatever
     * item sits at that index when clicked.
     */
    public void bindItem(ItemHolder holder, final int position) {
        ItemRowBinding binding = holder.getBinding();
        final BulletinItem item = items.get(position);

        // Card style
        ViewBackgrounds.setBackgroundWithStroke(binding.cardLayout, ResourceUtils.getColor(context, 2131099657), 3, ResourceUtils.getColor(context, 2131099658), 25);

        // Title
        binding.titleText.setText(item.getTitle());

        binding.titleText.setTextColor(ResourceUtils.getColor(context, R.color.dph_status_text));

        binding.contentText.setText(item.getContent());
        // Setting both setLines and setMaxLines to 3 fixes the content area at exactly three
        // lines, whatever the text length.
        binding.contentText.setLines(3);
        binding.contentText.setMaxLines(3);
        binding.contentText.setTextColor(ResourceUtils.getColor(context, R.color.dph_status_text));

        // Status label
        ViewBackgrounds.setStrokedBackground(binding.statusText, "#FFFFFF", 2, "#007AFF", 25);
        binding.statusText.setText(item.getStatusText());
        // Status 1 draws blue text and any other code draws black; see colorFor.
        binding.statusText.setTextColor(colorFor(item.getStatus()));

        // Indicator
        ViewBackgrounds.setStrokedBackground(binding.indicatorView, "#007AFF", 0, "#00000000", 1000);
        // Only unread items show the dot. INVISIBLE rather than GONE keeps the row layout the same
        // for read items.
        binding.indicatorView.setVisibility(item.isRead() ? View.INVISIBLE : View.VISIBLE);

        // Click on card
        binding.cardLayout.setOnClickListener((View view) -> dispatchItemClick(position, view));

        // Checkbox
        binding.checkBox.setChecked(items.get(position).isSelected());
        // The checkbox click goes through toggleItem, which sets the item flag and the count,
        // rather than leaving state to the checkbox alone.
        binding.checkBox.setOnClickListener((View view) -> toggleItem(position, binding, view));
    }

    /**
     * Maps a status code to a text color: 1 gives #007AFF, every other code gives #000000.
     */
    private int colorFor(int statusCode) {
        switch (statusCode) {
            case 1:
                return Color.parseColor("#007AFF");
            default:
                return Color.parseColor("#000000");
        }
    }

    /**
     * With no listener set, card clicks are ignored.
     */
    private void dispatchItemClick(int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, position, items.get(position));
        }
    }

    /**
     * Flips the item's flag, moves the count by one and sets the checkbox directly. Only the
     * listener callback is posted, with no list refresh. For example, if the count is 2 and an
     * unselected item is tapped, the listener receives 3.
     */
    private void toggleItem(int position, ItemRowBinding binding, View view) {
        boolean wasSelected = items.get(position).isSelected();

        if (wasSelected) {
            selectedCount--;
        } else {
            selectedCount++;
        }

        items.get(position).setSelected(!wasSelected);
        binding.checkBox.setChecked(!wasSelected);

        handler.post(() -> notifySelectionChanged());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder returns only ItemHolder, so holders made by this adapter pass the
        // cast.
        bindItem((ItemHolder) holder, position);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView attaches the row itself.
        ItemRowBinding binding = ItemRowBinding.inflate(LayoutInflater.from(context), parent, false);
        // The holder re-binds the root view with ItemRowBinding.bind, so only the root of this
        // binding is kept.
        return new ItemHolder(binding.getRoot());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(true);
        }
        // Every item is now flagged, so the count equals the list size.
        selectedCount = items.size();
        handler.post(() -> refreshAndNotifySelection());
    }

    public void setItems(ArrayList<BulletinItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // No notify here, so the caller must trigger a refresh for the new rows to show.
        selectedCount = 0;
    }

    public void setSelectionListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Posted by selectAll and removeItems. It redraws all rows, then reports the count.
     */
    private void refreshAndNotifySelection() {
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedCount);
        }
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedCount);
        }
    }

    /**
     * Sets read on every item whose getSn equals id, not only the first, and posts
     * notifyDataSetChanged so the unread dot hides.
     */
    public void markReadById(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSn().equals(id)) {
                items.get(i).setRead(true);
            }
            handler.post(this::notifyDataSetChanged);
        }
    }

    public void deselectAll() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(false);
        }
        // All flags are cleared, so the count is zero.
        selectedCount = 0;
        handler.post(() -> refreshAndNotifyDeselection());
    }

    private void refreshAndNotifyDeselection() {
        notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedCount);
        }
    }

    /**
     * Holds the row binding so bindItem can reach views without looking them up.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        ItemRowBinding binding;

        ItemHolder(View itemView) {
            super(itemView);
            binding = ItemRowBinding.bind(itemView);
        }

        public ItemRowBinding getBinding() {
            return binding;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos, BulletinItem item);
    }

    /**
     * Receives the selection count after each change.
     */
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }
}
