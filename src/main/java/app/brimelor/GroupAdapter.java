/*
 * Lists the booking groups in a RecyclerView and shows a manage action only for groups whose
 * GroupInfo reports isManageable. Tapping that action opens DriverListFragment through
 * MainActivity. The group id and name are passed as "groupId" and "groupName" arguments. setGroups
 * replaces the list and posts the change notification to the main looper.
 */
package app.brimelor;

import app.binding.LinearTwoTextBinding;
import app.net2.ResourceUtils;
import reserve.DriverListFragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public class GroupAdapter extends RecyclerView.Adapter {

  private MainActivity activity;

  private ArrayList groups = new ArrayList();

  private Handler handler;

  class GroupViewHolder extends RecyclerView.ViewHolder {

    LinearTwoTextBinding binding;

    public GroupViewHolder(LinearTwoTextBinding binding) {
      super(binding.getRoot());
      this.binding = binding;
    }
  }

  /**
   * The fragment receives everything it needs through its arguments bundle. The view parameter is
   * not read.
   */
  private void openGroup(GroupInfo info, View view) {
    Bundle bundle = new Bundle();
    bundle.putString("groupId", info.getId());
    bundle.putString("groupName", info.getName());
    Fragment fragment = new DriverListFragment();
    fragment.setArguments(bundle);
    activity.openFragment(fragment);
  }

  public GroupAdapter(MainActivity activity) {
    this.activity = activity;
    // Because the Handler is bound to the activity's main looper, setGroups can be called from any
    // thread while the adapter refresh still runs on the UI thread.
    handler = new Handler(this.activity.getMainLooper());
  }

  /**
   * Holders are recycled, so both branches set the primary text and the click listener. Otherwise
   * a non-manageable row could keep a "管理" label and a listener left over from an earlier group.
   */
  public void bindGroup(GroupViewHolder holder, int position) {
    GroupInfo info = (GroupInfo) groups.get(position);

    // secondary text
    holder.binding.secondaryText.setText(info.getName());
    holder.binding.secondaryText.setTextColor(ResourceUtils.getColor(activity, R.color.colorGroupName));
    holder.binding.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

    // primary text
    if (info.isManageable()) {
      // The manage label's color is set twice, and the later Color.parseColor value is the one
      // displayed.
      holder.binding.primaryText.setText("管理");
      holder.binding.primaryText.setTextColor(ResourceUtils.getColor(activity, R.color.colorReserveBtn));
      holder.binding.primaryText.setTextColor(Color.parseColor("#007AFF"));
      holder.binding.primaryText.setOnClickListener((view) -> {
        openGroup(info, view);
      });
    } else {
      // Clearing the listener stops a reused holder from opening the group that was bound to it
      // before.
      holder.binding.primaryText.setText("");
      holder.binding.primaryText.setOnClickListener(null);
    }
  }

  @Override
  public GroupAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(activity);
    GroupViewHolder holder = new GroupViewHolder(LinearTwoTextBinding.inflate(inflater, parent, false));

    return holder;
  }

  /**
   * The contents are swapped immediately on the caller's thread; only the notify call is posted.
   */
  public void setGroups(ArrayList items) {
    groups.clear();
    groups.addAll(items);

    handler.post(this::notifyDataSetChanged);
  }

  @Override
  public int getItemCount() {
    return groups.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindGroup((GroupAdapter.GroupViewHolder) holder, position);
  }

}
