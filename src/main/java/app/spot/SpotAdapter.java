/*
 * Fills a RecyclerView with one row per Spot and opens a zone status screen when a row is tapped.
 * updateList replaces the whole list and the fetch period from a SpotList, then redraws every row.
 * bindSpot colours each row's texts by the spot's colour level. The fetch period from the latest
 * list is passed to every screen opened after it.
 */
package app.spot;

import app.binding.LinearIconsTextBinding;
import app.net2.ResourceUtils;
import app.zone.ui.ZoneStatusFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public class SpotAdapter  extends RecyclerView.Adapter
{
    class SpotViewHolder extends RecyclerView.ViewHolder
    {
        LinearIconsTextBinding binding;

        public SpotViewHolder(LinearIconsTextBinding itemView)
        {
            super(itemView.getRoot());
            binding = itemView;
        }
    }

    /**
     * Holds only Spot objects; bindSpot casts each element.
     */
    private ArrayList spots = new ArrayList();
    private MainActivity activity;
    /**
     * Used until the first updateList call replaces it.
     */
    private int fetchPeriod = 10;

    public SpotAdapter(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * The new screen receives the fixed service id "SPOT", the spot's site code as zoneId, the
     * current fetch period and whether the spot's eTag flag is set.
     */
    private void openSpot(Spot item, View view)
    {
        Fragment fragment = new ZoneStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putString("svcId", "SPOT");
        bundle.putInt("fetchPeriod", fetchPeriod);
        bundle.putString("zoneId", item.getSite());
        bundle.putBoolean("hasEtag", item.isEtagChanged());
        fragment.setArguments(bundle);
        activity.showFragment(fragment);
    }

    /**
     * Levels 0 to 3 map to gray, green, orange and red. Any other value, for example -1 or 4,
     * falls through to blue.
     */
    private int colorForLevel(int level)
    {
        switch (level) {
            case 0:
                return ResourceUtils.getColor(activity, R.color.gray);

            case 1:
                return ResourceUtils.getColor(activity, R.color.green);

            case 2:
                return ResourceUtils.getColor(activity, R.color.orange);

            case 3:
                return ResourceUtils.getColor(activity, R.color.red);

            default:
                return ResourceUtils.getColor(activity, R.color.blue);
        }
    }

    private void bindSpot(SpotViewHolder holder, int position)
    {
        Spot item = (Spot) spots.get(position);
        int color = colorForLevel(item.getColorLevel());
        // The star and the max count (textTwo) are filled but hidden. This matches the hidden
        // favourite and total columns in SpotListFragment's header.
        holder.binding.rightIcon.setImageResource(item.isFavorite() ? R.drawable.star : R.drawable.star_empty);
        holder.binding.rightIcon.setVisibility(View.GONE);

        holder.binding.textFive.setText(item.getName());
        holder.binding.textFive.setTextColor(color);
        holder.binding.textFour.setText(String.valueOf(item.getFree()));
        holder.binding.textFour.setTextColor(color);
        holder.binding.textTwo.setText(String.valueOf(item.getMaxCnt()));
        holder.binding.textTwo.setTextColor(color);
        holder.binding.textTwo.setVisibility(View.GONE);
        holder.binding.textThree.setText(String.valueOf(item.getMidCnt()));
        holder.binding.textThree.setTextColor(color);
        // The listener is replaced on every bind, so a recycled row always opens the spot it
        // currently shows.
        holder.binding.container.setOnClickListener((view)->{openSpot(item, view);});
    }

    @NonNull
    @Override
    public SpotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LinearIconsTextBinding binding = LinearIconsTextBinding.inflate(LayoutInflater.from(activity), parent, false);
        return new SpotViewHolder(binding);
    }

    public void updateList(SpotList items)
    {
        // Copies the items instead of keeping the SpotList's own list, then redraws every row.
        spots.clear();
        spots.addAll(items.getSpots());
        fetchPeriod = items.getFetchPeriod();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return spots.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever creates SpotViewHolder.
        bindSpot((SpotViewHolder)holder, position);
    }
}
