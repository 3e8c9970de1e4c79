/*
 * Shows and controls the Bluetooth LE link to a taxi meter. It binds to TaxiMeterBleService, lists
 * scan results in a RecyclerView, and lets the user pick a meter brand and a device model whose
 * Bluetooth name filters the scan. Models start from a built-in list and are replaced by a list
 * fetched in the background on attach; both paths go through setDeviceList. The service
 * connection, onStart and the model spinner can each start a scan, and service callbacks redraw
 * the status on the UI thread. The switch requests runtime permissions or Bluetooth enabling, and
 * the answers arrive in onRequestPermissionsResult and onActivityResult.
 */
package reserve;

import app.state.GlobalState;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import app.ble.BleStatus;
import app.ble.scan.BleScanService;
import app.dialog.MessageDialogs;
import app.net.HttpRequest;
import app.net2.BaseListAdapter;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleMeterFragment extends Fragment {
    private MainActivity mainActivity;
    private TaxiMeterBleService bleService;
    private SwipeRefreshLayout refreshLayout;
    private ClickableRecyclerView deviceList;
    private Switch bleSwitch;
    private BleDeviceAdapter deviceAdapter;
    private TextView linkText;
    private ImageView statusIcon;
    private TextView statusText;
    private Spinner brandSpinner;
    private Spinner deviceSpinner;

    /**
     * Model list backing deviceSpinner in the same order, so a spinner position indexes it
     * directly; holds BleDevice entries under a raw type. It starts empty, so selectCurrentDevice
     * finds nothing before the first list is set.
     */
    ArrayList devices = new ArrayList();

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is a BleScanService.LocalBinder whose service is a
            // TaxiMeterBleService; any other binder throws ClassCastException here.
            bleService = (TaxiMeterBleService) ((BleScanService.LocalBinder) service).getService();
            bleService.addListener(bleListener);
            // Binding starts in onAttach, so the service can connect before onViewCreated creates
            // the adapter; in that case setupDeviceList passes the already-bound service to the
            // constructor instead.
            if (deviceAdapter != null) {
                deviceAdapter.setBleService(bleService);
            }
            refreshBleState();
            // The service's device type is used directly as a spinner position, so it must be an
            // index into the brand array in setupBrandSpinner, 0 to 6.
            brandSpinner.setSelection(bleService.getDeviceType());
            selectCurrentDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Appends a catch-all entry with no Bluetooth name to the caller's list, then rebuilds the
     * model spinner from it. For example, the four defaults become five entries with "其他" last. It
     * runs twice, once for the defaults and once when the fetched list arrives, and the second
     * call replaces the spinner adapter.
     */
    private void setDeviceList(ArrayList data){
        data.add(new BleDevice("unknown","其他",null));
        devices=data;
        // Names and ids are filled in the same loop, so spinner position N maps to
        // deviceTypes.get(N).
        ArrayList deviceNames = new ArrayList(data.size());
        ArrayList deviceTypes = new ArrayList(data.size());
        for (BleDevice device : (ArrayList<BleDevice>) data) {
            deviceNames.add(device.getDisplayName());
            deviceTypes.add(device.getId());
        }
        ArrayAdapter spinnerAdap = new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, deviceNames);
        deviceSpinner.setAdapter(spinnerAdap);
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made before the service binds are ignored; onServiceConnected later
                // restores the saved type through selectCurrentDevice.
                if (bleService == null) return;
                String oldType = bleService.getBluetoothType();
                String newType = (String) deviceTypes.get(position);
                bleService.setBluetoothType(newType);
                // The dialog appears only when the type actually changes to "yushan"; reselecting
                // the current type does not show it again.
                if(!oldType.equals(newType)&&newType.equals("yushan")) MessageDialogs.showMessage(requireContext(),"提示","藍牙需要用電腦設定速率").show();
                BluetoothManager bluetoothManager = (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                // Restarting the scan makes scanCallback filter by the newly selected model's
                // Bluetooth name; with the adapter off, no scan starts.
                if(bluetoothAdapter.isEnabled()) startScan();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Replacing the adapter resets the selection, so the service's saved type is re-applied.
        selectCurrentDevice();
    }
    /**
     * Selects the item whose id equals the service's Bluetooth type, and leaves the selection
     * unchanged when the service is unbound or the type is not listed. Example: ids [yushan,
     * uconnect, xingho, taiyangshen, unknown] with type "xingho" select position 2.
     */
    private void selectCurrentDevice() {
        if (bleService != null){
            ArrayList ids = new ArrayList(devices.size());
            for (BleDevice device : (ArrayList<BleDevice>) devices) {
                ids.add(device.getId());
            }
            if (!ids.contains(bleService.getBluetoothType())) return;
            deviceSpinner.setSelection(ids.indexOf(bleService.getBluetoothType()));
        }
    }
    /**
     * Keeps a result only if the device advertises a non-empty name, and only if the selected
     * model has no Bluetooth name or the two names match exactly. Example: with "UConnect
     * (BLERS232)" selected, a device named BLERS232 is listed and one named TAXI_METER is dropped.
     * Repeats are filtered in addDevice.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice newDevice = result.getDevice();
            if (newDevice.getName() != null && !newDevice.getName().isEmpty()) {
                String name = ((BleDevice) devices.get(deviceSpinner.getSelectedItemPosition())).getBluetoothName();
                if(name==null||newDevice.getName().equals(name)) deviceAdapter.addDevice(newDevice);
            }
        }
    };
    /**
     * Both callbacks only redraw the status and may arrive off the main thread, hence
     * refreshOnUiThread.
     */
    TaxiMeterBleService.MeterListener bleListener = new TaxiMeterBleService.MeterListener(){

        @Override
        public void onStateChanged(int newState, int oldState) {
            refreshOnUiThread();
        }

        @Override
        public void onMeterData(BleStatus data) {
            refreshOnUiThread();
        }
    };

    /**
     * Clears the list and re-adds the connected device first, so it stays visible and marked while
     * new results come in. Without permissions, no scan runs and the list shows at most the
     * connected device.
     */
    @SuppressLint("MissingPermission")
    private void startScan() {
        deviceAdapter.clearItems();
        BluetoothDevice connectedDevice = bleService.getConnectedDevice();
        if (connectedDevice != null) {
            deviceAdapter.addDevice(connectedDevice);
        }
        Log.d("BLE_SEARCH_DEVICE",String.valueOf(hasBlePermission()));
        if (hasBlePermission()) bleService.startScan(scanCallback);
    }

    private void updateStatusText() {
        if (bleService != null) {
            int state = bleService.getState();
            // A positive state counts as connected, matching the icons and the "已連接" label. If
            // bleStatus is null, the previous text stays.
            if (state > 0) {
                if(GlobalState.bleStatus!=null){
                    statusText.setText(GlobalState.bleStatus.toString());
                }
            }
            else statusText.setText(null);
        }
    }
    /**
     * Posts the redraw to the main thread because it touches views; Activity.runOnUiThread runs it
     * at once when already on that thread.
     */
    private void refreshOnUiThread() {
        getActivity().runOnUiThread(() -> refreshStatusIcon());
    }

    private void setupDeviceList() {
        // The adapter gets bleService as it is at this moment, which may be null;
        // onServiceConnected supplies it later through setBleService.
        deviceAdapter = new BleDeviceAdapter(mainActivity, bleService);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener((v, position) -> onDeviceClick(v, position));
    }

    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(() -> onRefresh());
    }

    /**
     * Built-in models shown until the fetched list replaces them. Two of them share the Bluetooth
     * name TAXI_METER, so either one lists the same devices. The capacity of 3 is only a sizing
     * hint; four entries are added.
     */
    private void loadDefaultDevices() {
        ArrayList defaultDevices = new ArrayList(3);
        defaultDevices.add(new BleDevice("yushan","玉山","TAXI_METER"));
        defaultDevices.add(new BleDevice("uconnect","UConnect","BLERS232"));
        defaultDevices.add(new BleDevice("xingho","新和","XH-BSA01"));
        defaultDevices.add(new BleDevice("taiyangshen","太陽神","TAXI_METER"));
        setDeviceList(defaultDevices);
    }

    /**
     * The selected position itself, not its label, is stored as the service's device type, so this
     * array's order must match the values getDeviceType returns.
     */
    private void setupBrandSpinner() {
        String[] brands = new String[]{"其他","太陽神", "百事達","玉山", "聖傑", "豪運", "招財"};
        ArrayAdapter spinnerAdap = new ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, brands);
        brandSpinner.setAdapter(spinnerAdap);
        brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (bleService == null) return;
                bleService.setDeviceType(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    /**
     * Syncs the switch and list with the adapter and starts a scan when Bluetooth is on and state
     * is 0 or below. Returns early until onViewCreated has set bleSwitch. The listener is attached
     * after setChecked, so on the first call the programmatic check does not reach
     * onSwitchChanged; on later calls the earlier listener is still attached.
     */
    private void refreshBleState() {
        if (bleSwitch == null) return;
        if (bleService != null) {
            boolean enabled = bleService.isBleSupported() && bleService.isBluetoothEnabled();
            bleSwitch.setChecked(enabled && hasBlePermission());
            deviceAdapter.setConnectedDevice(bleService.getConnectedDevice());
            if (enabled && bleService.getState() <= 0) {
                startScan();
            }
        }
        bleSwitch.setOnCheckedChangeListener((btn, isChecked) -> onSwitchChanged(btn, isChecked));
        refreshOnUiThread();
    }

    /**
     * Below API 31 the runtime Bluetooth permissions do not exist, so it returns true; from 31 on,
     * both SCAN and CONNECT must be granted.
     */
    private boolean hasBlePermission(){
        if(Build.VERSION.SDK_INT<31) return true;
        boolean scanGranted = ContextCompat.checkSelfPermission(mainActivity, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED;
        boolean connectGranted = ContextCompat.checkSelfPermission(mainActivity, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        return scanGranted && connectGranted;
    }

    /**
     * Request code 892 is the one onRequestPermissionsResult accepts; 662 is handled in
     * onActivityResult.
     */
    private void requestBlePermission() {
        if (hasBlePermission()) return;
        if (Build.VERSION.SDK_INT >= 31) {
            ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission-group.NEARBY_DEVICES",
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.BLUETOOTH_SCAN"}, 892);
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 662);
        }
    }

    /**
     * Turning on with permissions asks the system to enable Bluetooth, and the answer arrives in
     * onActivityResult under 662. Without permissions it requests them first, and a grant calls
     * back here with true. Turning off acts only when the adapter is on: it stops the scan,
     * disables the adapter if permitted and empties the list.
     */
    public void setBleEnabled(boolean enabled) {
        BluetoothManager bleManager = (BluetoothManager)requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bleAdpater = bleManager.getAdapter();
        if (enabled) {
            if (hasBlePermission()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 662);
            }else{
                requestBlePermission();
            }
        }else if(bleAdpater.isEnabled()){
            stopScan();
            if(hasBlePermission()) bleAdpater.disable();
            deviceAdapter.clearItems();
        }
    }
    @SuppressLint("MissingPermission")
    private void stopScan() {
        bleService.stopScan(scanCallback);
    }

    private void onLinkClick(View v) {
        mainActivity.goBack();
    }

    /**
     * Bluetooth that is unsupported or disabled shows the no-support icon whatever the state. A
     * state outside the listed cases keeps the previous icon. Rows are redrawn so each one's
     * connection label follows the current state.
     */
    private void refreshStatusIcon() {
        updateStatusText();
        if (bleService == null || !bleService.isBleSupported() || !bleService.isBluetoothEnabled()) {
            statusIcon.setImageResource(R.drawable.ic_bt_icon_nosup);
        } else {
            switch (bleService.getState()) {
                case -2:
                case -1:
                case 0:
                    statusIcon.setImageResource(R.drawable.ic_bt_icon_off);
                    break;
                case 1:
                    statusIcon.setImageResource(R.drawable.ic_bt_icon_on);
                    break;
                case 10:
                    statusIcon.setImageResource(R.drawable.ic_bt_icon_res);
                    break;
                case 11:
                    statusIcon.setImageResource(R.drawable.ic_bt_icon_data);
                    break;
            }
            deviceAdapter.notifyDataSetChanged();
        }
    }
    /**
     * The first button opens this app's settings page; the second unchecks the switch.
     */
    private void showPermissionDialog(){
            MessageDialogs.showDialog(mainActivity,
                    "藍芽權限須知",
                    "如要使用藍芽車錶，需授權搜尋附近裝製權限",
                    "前往設定",
                    () -> openAppSettings(),
                    "返回",
                    () -> uncheckSwitch()).show();
    }

    /**
     * Runs for user toggles and also for programmatic setChecked changes. On hardware without BLE
     * the switch is forced back off.
     */
    private void onSwitchChanged(CompoundButton v, boolean isChecked) {
        if (!bleService.isBleSupported()) {
            MessageDialogs.showMessage(requireContext(), "錯誤提示", "此設備不支援Ble。").show();
            v.setChecked(false);
        } else {
            setBleEnabled(isChecked);
        }
    }

    /**
     * Stops scanning before connecting and marks the row at once; its label then follows the
     * service state on later redraws.
     */
    private void onDeviceClick(View v, int position) {
        BluetoothDevice device = (BluetoothDevice) deviceAdapter.getItem(position);
        bleService.stopScan(scanCallback);
        bleService.connectDevice(device);
        deviceAdapter.setConnectedDevice(device);
    }

    /**
     * finally stops the refresh indicator even if restartScan throws; with the switch off, the
     * gesture only stops the indicator.
     */
    private void onRefresh() {
        try {
            if (bleSwitch.isChecked()) {
                restartScan();
            }
        } finally {
            refreshLayout.setRefreshing(false);
        }
    }
    /**
     * Opens the system app-details page so the user can grant the permission by hand;
     * FLAG_ACTIVITY_NEW_TASK starts it in its own task.
     */
    private void openAppSettings() {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.fromParts("package", "com.example.onedrive", null));
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settingsIntent);
    }
    private void uncheckSwitch(){
        bleSwitch.setChecked(false);
    }

    private void restartScan() {
        startScan();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is MainActivity; any other host throws ClassCastException.
        this.mainActivity = (MainActivity) context;
        Intent bindIntent = new Intent(mainActivity, TaxiMeterBleService.class);
        mainActivity.bindService(bindIntent, serviceConnection, 1);
        // Fetches the model list in the background; onFail does nothing, so the defaults stay on
        // failure.
        new DeviceListLoader(new ResultTask.ResultListener(){

            @Override
            public void onFail(String msg) {

            }

            @Override
            public void onSuccess(Object result) {
                onList((ArrayList) result);
            }

            public void onList(ArrayList list){
                // Exceptions from setDeviceList are swallowed, for instance when the result
                // arrives while the view or context is unavailable.
                try{
                    setDeviceList(list);
                }catch (Exception e){}
            }
        }).start();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ble_meter, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Each step has its own try, so a bleService that never connected does not block the unbind.
     */
    @Override
    public void onDetach() {
        try {
            bleService.removeListener(bleListener);
        }catch (Exception e){}

        try {
            mainActivity.unbindService(serviceConnection);
        }catch (Exception e){}
        super.onDetach();
    }
    /**
     * Only answers request code 892. On a grant it continues to setBleEnabled(true) to prompt
     * enabling Bluetooth; on a denial it offers the settings dialog and turns the switch off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if( requestCode != 892){
            return;
        }
        if(hasBlePermission()){
            Log.d("BLE_PERM_RESULT",String.valueOf(hasBlePermission()));
            setBleEnabled(true);
        }else{
            showPermissionDialog();
            bleSwitch.setChecked(false);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d("BLE_ON_RESUME",String.valueOf(hasBlePermission()));
    }

    @Override
    public void onStart(){
        super.onStart();
        // The view fields exist by onStart, and this re-syncs the switch and scan every time the
        // fragment becomes visible again.
        refreshBleState();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.brandSpinner = view.findViewById(R.id.spinner_brand);
        this.deviceSpinner = view.findViewById(R.id.spinner_device);
        this.deviceList = view.findViewById(R.id.rv_device_list);
        this.bleSwitch = view.findViewById(R.id.switch_ble);
        this.linkText = view.findViewById(R.id.tv_link);
        this.statusIcon = view.findViewById(R.id.iv_status_icon);
        this.statusText = view.findViewById(R.id.tv_status_text);
        this.refreshLayout = view.findViewById(R.id.swipe_ble_list);
        linkText.setOnClickListener(v -> onLinkClick(v));
        // Order matters: loadDefaultDevices needs deviceSpinner found above, and setupDeviceList
        // creates the adapter that scanning and refresh use.
        loadDefaultDevices();
        setupBrandSpinner();
        setupRefresh();
        setupDeviceList();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 662:
                // The user turned Bluetooth on.
                if(resultCode == Activity.RESULT_OK){
                    startScan();
                }else{
                    // On refusal the switch goes off, and from API 31 a missing permission also
                    // brings up the settings dialog.
                    bleSwitch.setChecked(false);
                    if(Build.VERSION.SDK_INT>=31){
                        Log.d("BLE_ACTIVITY_RESULT",String.valueOf(hasBlePermission()));
                        if(!hasBlePermission()) showPermissionDialog();
                    }
                }
                break;
            case 799:
                deviceAdapter.clearItems();
                // Any non-OK result turns the adapter off and leaves the list empty.
                if (resultCode != Activity.RESULT_OK) {
                    BluetoothManager bluetoothManager = (BluetoothManager)requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    bluetoothAdapter.disable();
                    deviceAdapter.clearItems();
                    break;
                }

                break;
        }

    }



    /**
     * One meter model: an id stored in the service, a label, and the advertised name used as a
     * scan filter, where null accepts any device.
     */
    private static class BleDevice {
        private String id;
        private String name;
        private String bluetoothName;

        public BleDevice(String id, String name, String bluetoothName) {
            this.id = id;
            this.name = name;
            this.bluetoothName = bluetoothName;
        }

        public String getId() {
            return id;
        }

        /**
         * Example: ("uconnect","UConnect","BLERS232") gives "UConnect (BLERS232)", and a null
         * Bluetooth name gives only the label.
         */
        public String getDisplayName() {
            return name + (bluetoothName == null ? "" : (" (" + bluetoothName + ")"));
        }

        public String getBluetoothName() {
            return bluetoothName;
        }
    }

    /**
     * ResultTask calls run and passes the returned list to the listener's onSuccess.
     */
    private static class DeviceListLoader extends ResultTask {


        public DeviceListLoader(ResultListener listener) {
            super(listener);
        }

        @Override
        public ArrayList run() throws JSONException {
            Map data = new HashMap(2);
            // The query is keyed by the fleet id and car number held in GlobalState.
            data.put("fleetid",GlobalState.fleetId);
            data.put("carno", GlobalState.carNo);
            HttpRequest request = new HttpRequest("https://api.fleet.example/drv_bluetooth/cgi/get.do/getDrvBluetoothList");
            // A body that is not JSON, or that has no "List" array, throws JSONException out of
            // run.
            JSONObject json = new JSONObject(request.get(data).getResponseBody());
            JSONArray list = json.getJSONArray("List");
            ArrayList devices = new ArrayList(list.length());
            for (int index = 0; index < list.length(); index++) {
                JSONObject deviceJson = list.getJSONObject(index);
                // getString throws for a missing key, so an entry lacking any of the three fields
                // is skipped alone and the rest are kept.
                try {
                    BleDevice device = new BleDevice(deviceJson.getString("Id"), deviceJson.getString("Name"), deviceJson.getString("BluetoothName"));
                    devices.add(device);
                }catch (Exception e ){}

            }
            return devices;
        }
    }

    /**
     * Holds BluetoothDevice items in BaseListAdapter's list and marks the row whose address
     * matches connectedDevice.
     */
    private static class BleDeviceAdapter extends BaseListAdapter {
        private BluetoothDevice connectedDevice;
        private TaxiMeterBleService bleService;

        public BleDeviceAdapter(Context context, TaxiMeterBleService bleService) {
            super(context);
            this.bleService = bleService;
        }

        // Adds the device only if it is not listed yet
        @SuppressLint("MissingPermission")
        public void addDevice(BluetoothDevice device) {
            // contains relies on BluetoothDevice.equals, which compares hardware addresses, so one
            // device found repeatedly is listed once.
            if (items.contains(device)) {
                return;
            }
            super.addItem(device);
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_ble_meter_item_device, parent, false));
        }

        /**
         * Every row is redrawn because the previously marked row must lose its label too.
         */
        public void setConnectedDevice(BluetoothDevice bluetoothDevice) {
            this.connectedDevice = bluetoothDevice;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindView((DeviceViewHolder) holder, position);
        }

        @SuppressLint("MissingPermission")
        public void bindView(DeviceViewHolder holder, int pos) {
            BluetoothDevice device = (BluetoothDevice) items.get(pos);
            // Shows the name followed by the address in parentheses; a device with no name shows
            // null in place of the name.
            holder.nameText.setText(String.format("%s(%s)", device.getName(), device.getAddress()));
            if (connectedDevice != null && device.getAddress().equals(connectedDevice.getAddress())) {
                if (bleService.getState() > 0) {
                    holder.statusText.setText("已連接");
                    holder.statusText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.dark_green));
                } else if (bleService.getState() == 0) {
                    holder.statusText.setText("連接中");
                    holder.statusText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.orange500));
                } else {
                    holder.statusText.setText("未連接");
                    holder.statusText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.grey));
                }
            } else {
                holder.statusText.setText("未連接");
                holder.statusText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.grey));
            }
        }


        public void setBleService(TaxiMeterBleService service) {
            this.bleService = service;
        }


        private class DeviceViewHolder extends RecyclerView.ViewHolder {
            private TextView nameText;
            private TextView statusText;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                this.nameText = itemView.findViewById(R.id.tv_device_name);
                this.statusText = itemView.findViewById(R.id.tv_connect_status);
            }
        }
    }
}
