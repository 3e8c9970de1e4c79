package app.net2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list panel: a RecyclerView laid out by the given manager, with a "查無資料" hint under it that
 * shows while the adapter holds no more than minItemCount rows (header rows stay on screen).
 */
public class HintSheet {
    private final LinearLayout root;
    private final RecyclerView recyclerView;
    private final TextView hintView;
    private RecyclerView.Adapter adapter;
    private int minItemCount = 0;

    public HintSheet(Context context, RecyclerView.LayoutManager layoutManager) {
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        root.addView(recyclerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hintView = new TextView(context);
        hintView.setText("查無資料");
        hintView.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        hintView.setPadding(pad, pad, pad, pad);
        root.addView(hintView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setHintAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
        updateHint();
    }

    public void setMinItemCount(int minItemCount) {
        this.minItemCount = minItemCount;
        updateHint();
    }

    public View getView() {
        return root;
    }

    public void notifyAdapterChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
        updateHint();
    }

    public void refresh() {
        notifyAdapterChanged();
    }

    private void updateHint() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        hintView.setVisibility(count <= minItemCount ? View.VISIBLE : View.GONE);
    }
}
