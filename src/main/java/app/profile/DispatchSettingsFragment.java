/*
 * Shows a settings list made of two fixed rows, which lead to the license and specialty screens,
 * followed by one row for each entry that a ContractListTask fetches. The fetch starts in onResume
 * and is cancelled in onPause, so each return to the screen reloads the list. Success and failure
 * both end in renderItems, which clears the container and rebuilds it; on failure only the two
 * fixed rows appear. Tapping a fetched row opens SpecialtyEditFragment with that entry's
 * description, item and value as arguments. The host must be a MainActivity, captured in onAttach
 * and used both to inflate rows and to switch screens.
 */
package app.profile;

import app.binding.ItemRowBinding;
import app.binding.PanelHeaderBinding;
import app.contract.ContractListTask;
import app.contract.OptionEntry;
import app.settings.SettingsFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import reserve.BaseJsonFragment;

import java.util.ArrayList;

public class DispatchSettingsFragment extends BaseJsonFragment {

    /**
     * Set in onCreateView, which runs before onResume starts any load, so renderItems can write
     * into its headerRow.
     */
    private PanelHeaderBinding binding;
    private MainActivity activity;
    /**
     * Task from the latest loadItems call, kept so onPause can cancel it.
     */
    private ContractListTask loadTask;

    private void renderItems(ArrayList<OptionEntry> items) {
        // Clearing first stops repeated loads, one per onResume, from stacking duplicate rows.
        binding.headerRow.removeAllViews();
        addRow("證照資料修改", "", this::openLicenseInfo);
        addRow("專長設定", "", this::openSpecialtySettings);
        // Fetched entries follow the two fixed rows in list order; an empty list leaves only the
        // fixed rows.
        int index = 0;
        while (index < items.size()) {
            addItemRow(items.get(index));
            index++;
        }
    }

    private void addItemRow(OptionEntry item) {
        // Rows are inflated with the activity's inflater; with no activity attached, the entry is
        // skipped.
        if (activity != null) {
            ItemRowBinding row = ItemRowBinding.inflate(activity.getLayoutInflater());
            row.titleText.setText(item.getItemDesc());
            row.valueText.setText(item.getValDesc());
            // The lambda captures this entry, so each row opens the detail for its own item.
            row.getRoot().setOnClickListener(view -> openItemDetail(item, view));
            binding.headerRow.addView(row.getRoot());
        }
    }

    /**
     * Same shape as addItemRow but with caller-given text and click handler; the fixed navigation
     * rows pass an empty value column.
     */
    private void addRow(String title, String value, View.OnClickListener listener) {
        if (activity != null) {
            ItemRowBinding row = ItemRowBinding.inflate(activity.getLayoutInflater());
            row.titleText.setText(title);
            row.valueText.setText(value);
            row.getRoot().setOnClickListener(listener);
            binding.headerRow.addView(row.getRoot());
        }
    }

    private void loadItems() {
        // Success casts the result to the entry list, and failure renders an empty list, so the
        // fixed rows still appear and no error is shown.
        loadTask = new ContractListTask(activity, new AsyncTaskCallback() {
            public void handleItems(ArrayList<OptionEntry> items) {
                DispatchSettingsFragment.this.renderItems(items);
            }

            @Override
            public void onSuccess(Object result) {
                handleItems((ArrayList<OptionEntry>) result);
            }

            @Override
            public void onFail(String message) {
                DispatchSettingsFragment.this.renderItems(new ArrayList<>());
            }
        }); // AbsAsyncTask.AsyncTaskCallback
        loadTask.execute();
    }

    /**
     * loadTask is null before the first onResume.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
        }
    }

    private void openLicenseInfo(View view) {
        activity.showFragment(new LicenseInfoFragment());
    }

    private void openSpecialtySettings(View view) {
        activity.showFragment(new SettingsFragment());
    }

    /**
     * The keys "title", "id" and "val" must match what SpecialtyEditFragment reads in onAttach;
     * for example, an entry with val "2" opens the editor with the radio choice whose val is "2"
     * preselected.
     */
    private void openItemDetail(OptionEntry item, View view) {
        Bundle args = new Bundle();
        args.putString("title", item.getItemDesc());
        args.putString("id", item.getItem());
        args.putString("val", item.getVal());
        SpecialtyEditFragment fragment = new SpecialtyEditFragment();
        fragment.setArguments(args);
        activity.showFragment(fragment);
    }

    private void goBack(View view) {
        activity.navigateBack();
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any other host; all navigation calls go through
        // this field.
        activity = (MainActivity) context;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = PanelHeaderBinding.inflate(inflater, container, false);
        binding.includedPanel.titleText.setText("接派專長");
        binding.includedPanel.backButton.setOnClickListener(this::goBack);
        return binding.getRoot();
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        // Paired with loadItems in onResume: leaving the screen cancels the pending fetch, and
        // returning starts a fresh one.
        cancelLoad();
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        loadItems();
    }
}
