/*
 * Hosts the tab pager and a footer with a "more" button and an action button that opens the BLE
 * meter page. While attached, it binds to TaxiMeterBleService and shows the service state as the
 * action button's icon. The connection callback and the listener's state changes both go through
 * onBleStatusChanged, then refreshBleStatus, then updateBleIcon on the UI thread. The service is
 * bound in onAttach and unbound in onDetach.
 */
package app.evsabex;

import app.ble.BleStatus;

import app.ble.scan.BleScanService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import app.binding.TabPagerBinding2;

import reserve.BaseJsonFragment;
import reserve.BleMeterFragment;

public class TabsFragment extends BaseJsonFragment implements DphTaskManager.RefreshCallback {

    // View bindings
    private TabPagerBinding2 binding;
    /**
     * Created in onViewCreated before the mediator attaches, because configureTab reads titles
     * from it.
     */
    private TabPagerAdapter pagerAdapter;

    /**
     * Null until onServiceConnected; updateBleIcon treats null as not connected.
     */
    private TaxiMeterBleService bleService;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a BleScanService.LocalBinder whose service is a
            // TaxiMeterBleService, or the casts throw ClassCastException.
            bleService = (TaxiMeterBleService) ((BleScanService.LocalBinder) service).getService();
            bleService.addListener(bleCallback);
            // Syncs the icon with the current state right away instead of waiting for the next
            // change.
            onBleStatusChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { }
    };

    private final TaxiMeterBleService.MeterListener bleCallback = new TaxiMeterBleService.MeterListener() {
        @Override
        public void onMeterData(BleStatus status) { }

        @Override
        public void onStateChanged(int oldState, int newState) {
            onBleStatusChanged();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Context hostContext = getActivity();
        // If getActivity() is null, no service is bound and the icon stays on the not-connected image.
        if (hostContext != null) {
            Intent intent = new Intent(requireContext(), TaxiMeterBleService.class);
            // BIND_AUTO_CREATE starts the service if it is not running. Binding through the
            // activity lets onDetach unbind through the same activity.
            hostContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDetach() {
        // Pairs with the bind in onAttach, so the service no longer calls this fragment.
        if (bleService != null) bleService.removeListener(bleCallback);
        if (getActivity() != null) getActivity().unbindService(serviceConnection);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                          ViewGroup container,
                          Bundle savedInstanceState) {
        this.binding = TabPagerBinding2.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onReturn() {
        // Going back leads to the home screen, the same as the "more" button.
        openNavigation();
    }

    @Override
    public void onViewCreated(View view,
                      Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.footer.titleText.setText("更多");
        binding.footer.backButton.setOnClickListener(this::onMoreClicked);
        binding.footer.actionButton.setVisibility(View.VISIBLE);
        // The button shows its icon and the word of the page it opens.
        binding.footer.actionButton.setText("藍芽車錶");
        // 初始化时更新状态
        refreshBleStatus();
        binding.footer.actionButton.setOnClickListener(this::onFeatureClicked);

        pagerAdapter = new TabPagerAdapter(this);
        binding.pager.setAdapter(pagerAdapter);
        // Swiping is disabled, so pages change only through the tabs.
        binding.pager.setUserInputEnabled(false);

        // autoRefresh is true, so tabs are rebuilt when the adapter data changes. smoothScroll is
        // false, so a tab tap jumps to its page without animation.
        new TabLayoutMediator(binding.tabLayout, binding.pager, true, false,
                this::configureTab).attach();
    }

    private void openNavigation() {
        // Returns to home through MainActivity.goHome.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).goHome();
        }
    }

    private void onMoreClicked(View view) {
        openNavigation();
    }

    private void onFeatureClicked(View view) {

        // Only a MainActivity host can show the meter page, so any other host ignores the tap.
        if ((getActivity() == null) || !(getActivity() instanceof MainActivity)) {
            return;
        }

        BleMeterFragment meterFragment = new BleMeterFragment();

        ((MainActivity) getActivity()).showFragment(meterFragment);
    }

    /**
     * Tab text comes from the adapter, so tabs and pages share one title list.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getTitle(position));
    }

    /**
     * 根据当前蓝牙状态更新图标
     */
    private void updateBleIcon() {
        if (binding == null) return; // Safety check

        // 如果蓝牙服务没连接，或者蓝牙不支持
        if (bleService == null || !bleService.isBleSupported() || !bleService.isBluetoothEnabled()) {
            binding.footer.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tip_action_icon, 0, 0, 0);
            return;
        }

        // States -2, -1 and 0 show the off icon, 1 searching, 10 connected and 11 active. Any
        // other value, e.g. 5, keeps the icon already shown.
        int state = bleService.getState();
        if (state == -2 ||
                state == -1 ||
                state == 0) {
            binding.footer.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.w_ble_off_24dp, 0, 0, 0);
        }
        else if (state == 1) {
            binding.footer.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.w_ble_searching_24dp, 0, 0, 0);
        }
        else if (state == 10) {
            binding.footer.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.w_ble_connected_24dp, 0, 0, 0);
        }
        else if (state == 11) {
            binding.footer.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.w_ble_active_24dp, 0, 0, 0);
        }
    }

    /**
     * 强制在主线程刷新蓝牙状态
     */
    private void refreshBleStatus() {
        // Skipped when getActivity() is null, since requireActivity() is only reached through that check.
        if (getActivity() == null) return;
        // 确保在 UI 线程执行
        requireActivity().runOnUiThread(() -> {
            // runOnUiThread runs this at once when already on the UI thread and posts it
            // otherwise, so callbacks from any thread may call refreshBleStatus.
            updateBleIcon();
        });
    }

    /**
     * Single entry point shared by the service connection and the state listener.
     */
    private void onBleStatusChanged() {
        this.refreshBleStatus();
    }
}
