/*
 * RecyclerView adapter that shows each district as a labelled switch and records the user's
 * toggles on the District objects. setDistricts and refreshes are posted to the main looper, so
 * the list is replaced before notifyDataSetChanged runs. getCheckedDistricts then collects the
 * districts whose state the user changed.
 */
package app.driver.district;

import app.binding.LinearSwitchBinding;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DistrictAdapter extends RecyclerView.Adapter {

    private Context context;
    private final Handler handler;
    /**
     * Replaced only inside a handler post, that is, on the main thread that also reads it for
     * binding.
     */
    private ArrayList districts = new ArrayList();

    public DistrictAdapter(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
    }

    private void setItemChecked(int position, CompoundButton toggleSwitch, boolean toggle) {
        District district = (District) districts.get(position);
        district.setChecked(toggle);
    }

    private void refreshItems() {
        notifyDataSetChanged();
    }

    private void scheduleRefresh() {
        // The handler runs posts in order, so a refresh posted after a list replacement sees the
        // new list.
        handler.post(() -> refreshItems());
    }

    /**
     * Returns only the districts whose checked state differs from the loaded state, not every
     * checked district.
     */
    public ArrayList getCheckedDistricts() {
        ArrayList checkedList = new ArrayList();
        for (int i = 0; i < districts.size(); i++) {
            District district = (District) districts.get(i);
            if (district.isChanged()) {
                checkedList.add(district);
            }
        }
        return checkedList;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((DistrictViewHolder) holder, position);
    }

    public void bindItem(DistrictViewHolder viewHolder, int position) {
        District district = (District) districts.get(position);
        viewHolder.getBinding().toggleSwitch.setText(district.getFullName());
        // The listener is removed before setChecked so that rebinding a recycled view does not
        // fire the old row's listener. Otherwise this row's state would be written into a
        // different district.
        viewHolder.getBinding().toggleSwitch.setOnCheckedChangeListener(null);
        viewHolder.getBinding().toggleSwitch.setChecked(district.isChecked());
        // The position is captured at bind time, and the toggle updates the district at that
        // index.
        viewHolder.getBinding().toggleSwitch.setOnCheckedChangeListener((toggleSwitch, toggle) -> {
            setItemChecked(position, toggleSwitch, toggle);
        });
    }

    @NonNull
    @Override
    public DistrictViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearSwitchBinding binding = LinearSwitchBinding.inflate(inflater, parent, false);
        return new DistrictViewHolder(binding);
    }

    public void setDistricts(ArrayList districts) {
        // Copies the caller's list now, because the actual swap happens later on the main thread
        // and later changes by the caller must not reach the adapter.
        final ArrayList copy = new ArrayList(districts);
        handler.post(() -> {
            this.districts.clear();
            this.districts.addAll(copy);
        });
        scheduleRefresh();
    }

    @Override
    public int getItemCount() {
        // Counts the current list, which reflects a setDistricts call only after its posted swap
        // has run.
        return districts.size();
    }

    class DistrictViewHolder extends RecyclerView.ViewHolder {

        private LinearSwitchBinding binding;

        public DistrictViewHolder(LinearSwitchBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public LinearSwitchBinding getBinding() {
            return binding;
        }

    }

}
