/*
 * Renders TableHeaderRow items as a four-column table in a RecyclerView. Row 0 gets a grey header
 * background and the others white, and any row whose team cell equals GlobalState.driverMvpn is
 * drawn in red. setItems replaces the rows and stores a title, which getTitle returns; the adapter
 * itself never draws it.
 */
package app.zone;

import app.binding.LinearPanelFourTextBinding;
import app.state.GlobalState;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ZoneTableAdapter extends RecyclerView.Adapter {
  ArrayList<TableHeaderRow> items = new ArrayList<>();
  /**
   * Empty until setItems supplies a title.
   */
  String title = "";

  class TableRowHolder extends RecyclerView.ViewHolder {
    LinearPanelFourTextBinding binding;
    public TableRowHolder(LinearPanelFourTextBinding binding) {
      super(binding.getRoot());
      this.binding = binding;
    }
  }
  Context context;
  public ZoneTableAdapter(Context ctx) { context = ctx; }
  public String getTitle() { return title; }

  /**
   * Position decides the header look, so the list passed to setItems must put the header row
   * first.
   */
  public void bindRow(TableRowHolder holder, int position) {
    // the first row is the header
    if (position == 0)
      holder.binding.container.setBackgroundColor(Color.parseColor("#D8D8D8"));
    else
      holder.binding.container.setBackgroundColor(Color.parseColor("#FFFFFF"));

    // The match is exact and case-sensitive and applies to every row, header included; a null
    // teamLabel would throw here.
    boolean selfRow = items.get(position).teamLabel.equals(GlobalState.driverMvpn);
    holder.binding.actionText.setText(items.get(position).timeLabel);
    // Every cell's colour is set in both cases so a recycled holder loses an earlier red
    // highlight.
    holder.binding.actionText.setTextColor(Color.parseColor(selfRow ? "#FF0000" : "#000000"));
    holder.binding.titleText.setText(items.get(position).teamLabel);
    holder.binding.titleText.setTextColor(Color.parseColor(selfRow ? "#FF0000" : "#000000"));
    holder.binding.subtitleText.setText(items.get(position).cardLabel);
    holder.binding.subtitleText.setTextColor(Color.parseColor(selfRow ? "#FF0000" : "#000000"));
    holder.binding.detailText.setText(items.get(position).sortLabel);
    holder.binding.detailText.setTextColor(Color.parseColor(selfRow ? "#FF0000" : "#000000"));
  }
  @Override
  public TableRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LinearPanelFourTextBinding binding =
      LinearPanelFourTextBinding.inflate(
        LayoutInflater.from(parent.getContext()), parent, false);

    return new ZoneTableAdapter.TableRowHolder(binding);
  }
  /**
   * Rows and title are replaced together; the caller must refresh the list after this call.
   */
  public void setItems(ArrayList<TableHeaderRow> list, String title) {
    items.clear();
    items.addAll(list);
    this.title = title;
  }
  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindRow((ZoneTableAdapter.TableRowHolder)holder, position);
  }
}
