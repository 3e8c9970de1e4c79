/*
 * Keeps a BLE GATT connection to a taxi meter, sets the meter's mode from saved settings and
 * decodes the frames it notifies. connectDevice starts a connection and onConnectionStateChange
 * keeps it only for the saved last_device. onServicesDiscovered then sets state 1 and calls
 * enableNotifications, which subscribes to the notify characteristic for the saved bluetooth_type
 * and then writes the mode payload for the saved device_type. Notifications are appended to
 * frameBuffer and scanned for STX-led frames; parseFrame recognises four frame layouts and either
 * moves state to 10 or 11 or publishes parsed meter data. State changes and new meter data reach
 * registered MeterListeners and EventBus triggers, and the gatt field, state and frameBuffer are
 * shared by the GATT callback, the adapter-state receiver and the public methods.
 */
package com.zalsalix.onedrv.onedrive.services;

import app.ble.scan.BleScanService;

import app.state.GlobalState;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.ble.BleStatus;

import app.net2.ByteUtils;

import app.analytics.MeterCommands;

import com.zalsalix.onedrv.onedrive.MainApplication;

public class TaxiMeterBleService extends BleScanService {
    private static final String TAG = TaxiMeterBleService.class.getSimpleName();
    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE in enableNotifications so the meter starts
     * sending notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Uconnect BLE UUIDs
    private static final UUID UCONNECT_SERVICE_UUID = UUID.fromString("0003abcd-0000-1000-8000-00805f9b0131");
    private static final UUID UCONNECT_NOTIFY_CHAR_UUID = UUID.fromString("00031201-0000-1000-8000-00805f9b0130");
    private static final UUID UCONNECT_WRITE_CHAR_UUID = UUID.fromString("00031203-0000-1000-8000-00805f9b0130");

    // Yushan BLE UUIDs
    private static final UUID YUSHAN_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID YUSHAN_NOTIFY_CHAR_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID YUSHAN_WRITE_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    // Xingho BLE UUIDs
    private static final UUID XINGHO_SERVICE_UUID = UUID.fromString("6e40fff0-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID XINGHO_NOTIFY_CHAR_UUID = UUID.fromString("6e40fff2-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID XINGHO_WRITE_CHAR_UUID = UUID.fromString("6e40fff3-b5a3-f393-e0a9-e50e24dcca9e");

    // Taiyangshen BLE UUIDs
    private static final UUID TAIYANGSHEN_SERVICE_UUID = UUID.fromString("524cacc0-3c17-d293-8e48-14fe2e4da212");
    /**
     * Taiyangshen has a single characteristic, used only for notifications; it has no write path
     * below.
     */
    private static final UUID TAIYANGSHEN_CHAR_UUID = UUID.fromString("0000d002-0000-1000-8000-00805f9b34fb");

    // Listeners receive connection state changes and meter data.
    public interface MeterListener {
        /**
         * Fired only when the state value actually changes; an exception thrown here is swallowed
         * so the remaining listeners still run.
         */
        public void onStateChanged(int oldStatus, int newStatus);
        /**
         * Fired only when a decoded meter frame differs from GlobalState.bleStatus.
         */
        public void onMeterData(BleStatus meterData);
    }

    // GATT connection to meter
    private BluetoothGatt gatt;

    // Current connection state: -1 initial, -2 disconnected, 0 connecting, 1 services discovered, 10 OFF_CAR, 11 ON_CAR
    private int state = -1;

    // Buffer to accumulate raw data from the meter, which may come in multiple chunks.
    private ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

    /**
     * Callback for GATT events.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, String.format("onConnectionStateChange(gatt, %d, %d)", status, newState));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Only accept a connection to the last saved device.
                String address = gatt.getDevice().getAddress();
                // With no saved address, lastAddress is null and equals fails, so the connection
                // is closed rather than kept.
                String lastAddress = getPreferences().getString("last_device", null);
                if (address.equals(lastAddress)) {
                    // A different, older GATT object is closed before replacement so only one
                    // connection stays open.
                    if (TaxiMeterBleService.this.gatt != null && TaxiMeterBleService.this.gatt != gatt) {
                        // Close the previous connection.
                        TaxiMeterBleService.this.gatt.close();
                    }
                    TaxiMeterBleService.this.gatt = gatt;
                    gatt.discoverServices();
                    // State 0 marks services as pending; onServicesDiscovered later raises it to
                    // 1.
                    setState(0);
                } else {
                    // Not the last saved device.
                    gatt.close();
                }
            } else {
                // Status 22 closes this GATT object and starts a fresh connection to the saved
                // device. Any other disconnect only reports -2.
                if (status == 22) {
                    // On status 22, close and reconnect to the last device.
                    setState(-2);
                    gatt.close();
                    TaxiMeterBleService.this.connectLastDevice();
                } else {
                    setState(-2);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, String.format("onServicesDiscovered(gatt, %d)", status));
            List<BluetoothGattService> services  = gatt.getServices();
            for (BluetoothGattService service : services) {
                Log.d(TAG, "service: " + service.getUuid());
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    Log.d(TAG, "characteristic: " + characteristic.getUuid());
                }
            }
            // State must reach 1 before enableNotifications, because applyDeviceMode returns early
            // while state is below 1 and the mode would never be written. The discovery status is
            // logged but not checked.
            setState(1);
            enableNotifications();
        }

        // Receive notifications from the meter.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Chunks are appended and the whole buffer is rescanned. Example: a 60-byte buffer
            // with a 56-byte frame at 0 gives framelen 56 and i = 55. The last 4 bytes are kept,
            // and scanning resumes at 56, where an incomplete frame returns 0 and stays buffered.
            byte[] data = characteristic.getValue();
            // Update buffer
            frameBuffer.write(data, 0, data.length);
            byte[] buffer = frameBuffer.toByteArray();
            for (int i = 0; i < buffer.length; ++i) {
                // Expect STX marks the beginning of a frame.
                if (buffer[i] != 0x02) {
                    continue;
                }
                // try to parse the frame
                int framelen = parseFrame(buffer, i);
                // Frame length > 0 means successful parsing and the current position jumps to the next frame.
                if (framelen > 0) {
                    // If there is remaining data after the frame, keep them until the next frame is reassembled
                    i += (framelen - 1);
                    // The reset and rewrite work from the byte snapshot, so after several frames
                    // in one pass only the bytes after the last parsed frame remain. If no frame
                    // parses, everything is kept.
                    frameBuffer.reset();
                    if ((i + 1) < buffer.length) {
                        frameBuffer.write(buffer, i + 1, buffer.length - i - 1);
                    }
                }
            }
            // 避免緩衝區持續增長, 太大時清除, 待重新對齊字元
            if (frameBuffer.size() > 1024) {
                frameBuffer.reset();
            }
        }
    };

    // Registered meter listeners
    private final ArrayList<MeterListener> listeners = new ArrayList<>();

    // Copy of the registered listeners, taken under the list lock.
    private List<MeterListener> snapshotListeners() {
        // Callbacks iterate over this copy, so a listener may add or remove listeners during
        // notification without a ConcurrentModificationException and without holding the lock.
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    // The current setting for the bluetooth type
    public String getBluetoothType() {
        // The default "unknown" matches no case, so the lookups return null and no mode is
        // written.
        return getPreferences().getString("bluetooth_type", "unknown");
    }

    // The connected device
    public BluetoothDevice getConnectedDevice() {
        if (gatt != null) {
            return gatt.getDevice();
        }
        return null;
    }

    // Get the current device type setting
    public int getDeviceType() {
        // The default 0 matches no case in applyDeviceMode, so nothing is written until a type is
        // set.
        return getPreferences().getInt("device_type", 0);
    }

    // Register the bluetooth state receiver and try to connect to the last device.
    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered before the first connect so an adapter state change during
        // startup is not missed.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        connectLastDevice();
    }

    // Stop foreground and unregister the bluetooth state receiver.
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ((MainApplication) getApplication()).postKeepAliveNotification(this);
        // The keep-alive notification is posted on every start command before the superclass
        // handles it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Stop the service when the app task is removed.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    // Get current ble status
    public int getState() {
        return state;
    }

    // Add meter listener
    public void addListener(MeterListener listener) {
        synchronized (listeners) {
            // Registering the same listener twice is ignored, so it never receives a callback
            // twice.
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
    }

    // Set the bluetooth type which determines how to communicate with the meter.
    public void setBluetoothType(String type) {
        // "unknown" is not stored, but enableNotifications still runs with whichever type was
        // saved before.
        if (!"unknown".equals(type)) {
            getPreferences().edit().putString("bluetooth_type", type).apply();
        }
        // Try send Enable Notification after setup bluetooth type.
        enableNotifications();
    }

    // Set the device type which determines the mode payload written to the BLE device.
    public void setDeviceType(int type) {
        getPreferences().edit().putInt("device_type", type).apply();
        // Try apply Device Mode; only done when GATT is connected and services are discovered.
        applyDeviceMode();
    }

    // Remove meter listener
    public void removeListener(MeterListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * A missing or empty saved address makes this a no-op; otherwise the device is looked up by
     * address on the adapter.
     */
    public void connectLastDevice() {
        String lastDeviceAddress = getPreferences().getString("last_device", null);
        if ((lastDeviceAddress != null) && !lastDeviceAddress.isEmpty()) {
            connectDevice(bluetoothAdapter.getRemoteDevice(lastDeviceAddress));
        }
    }

    /**
     * Any existing connection is torn down first, and state is set to 0 before connecting so
     * listeners see the attempt start.
     */
    public void connectDevice(BluetoothDevice device) {
        if (gatt != null) {
            disconnectGatt();
        }
        // 初期化狀態
        setState(0);
        // 建立Gatt連接
        connect(device, true, gattCallback);
    }

    public void disconnectGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Example: going from 1 to 11 calls onStateChanged(1, 11) and posts ON_CAR; a second 11 frame
     * changes nothing, so no event is repeated.
     */
    private void setState(int target) {
        int old = state;
        state = target;
        if (old != state) {
            // 通知監聽者狀態變更
            for (MeterListener listener : snapshotListeners()) {
                try {
                    listener.onStateChanged(old, state);
                } catch (Exception ex) {
                    // do nothing
                }
            }
            // Publish ON_CAR / OFF_CAR through the event bus
            EventBus eventBus = EventBus.getDefault();
            if (state == 11) {
                eventBus.post(MeterCommands.buildMeterTrigger("ON_CAR"));
            } else if (state == 10) {
                eventBus.post(MeterCommands.buildMeterTrigger("OFF_CAR"));
            }
        }
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as ERROR, and any state other than OFF or ON is ignored.
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
            {
                case BluetoothAdapter.STATE_OFF:
                    // 同未連線狀態
                    setState(-2);
                    break;
                case BluetoothAdapter.STATE_ON:
                    // 藍牙開啟後重新連接
                    connectLastDevice();
                    // The reconnect is asynchronous, so state shows -2 until the connected
                    // callback raises it to 0.
                    setState(-2);
                    break;
            }
        }
    };

    /**
     * Does nothing without a connection, for an unknown bluetooth type or when the type's service
     * or characteristic is absent.
     */
    private void enableNotifications() {
        if (gatt == null) {
            return;
        }
        BluetoothGattCharacteristic notifyCharacteristic = findNotifyCharacteristic();
        if (notifyCharacteristic != null) {
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The descriptor write is still outstanding when applyDeviceMode writes the
            // characteristic. Android GATT handles one operation at a time, so that write can
            // return false; the writers retry it.
            gatt.writeDescriptor(descriptor);
            // Once notifications are enabled, apply the selected device mode.
            applyDeviceMode();
        }
    }

    // Write mode payload based on bluetooth type.
    private void writeMode(int mode) {
        // Types outside these four write nothing, and taiyangshen reaches a method that writes
        // nothing.
        switch (getBluetoothType()) {
            case "yushan":
                writeYushanMode(mode);
                break;
            case "taiyangshen":
                writeTaiyangshenMode(mode);
                break;
            case "xingho":
                writeXinghoMode(mode);
                break;
            case "uconnect":
                writeUconnectMode(mode);
                break;
        }
    }

    private void applyDeviceMode() {
        // Guards every mode write, including the 100 ms retries, which stop once state drops below
        // 1.
        if (gatt == null || state < 1) {
            return;
        }
        // Device type 3 uses mode 0; types 1, 2, 4, 5 and 6 use mode 1.
        switch (getDeviceType()) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                writeMode(1);
                break;
            case 3:
                writeMode(0);
                break;
        }
    }

    /**
     * Only byte 1 depends on the mode; any mode other than 0 or 1 returns without writing or
     * retrying.
     */
    private void writeUconnectMode(int mode) {
        BluetoothGattService service = gatt.getService(UCONNECT_SERVICE_UUID);
        if (service == null) return;
        BluetoothGattCharacteristic ch = service.getCharacteristic(UCONNECT_WRITE_CHAR_UUID);
        if (ch == null) return;
        byte[] value = new byte[] {(byte) 0xAA, 0x00, 0x00, 0x00};
        switch (mode) {
            case 0:
                value[1] = 0x06;
                break;
            case 1:
                value[1] = 0x07;
                break;
            default:
                return;
        }
        // If setValue or writeCharacteristic fails, applyDeviceMode is rerun on the main thread
        // after 100 ms. It rereads the saved types, so retries repeat until a write succeeds or
        // the guard stops them.
        boolean write = ch.setValue(value);
        if (write) {
            write = gatt.writeCharacteristic(ch);
        }
        if (!write) {
            // 100ms後再嘗試寫入一次
            new Handler(Looper.getMainLooper()).postDelayed(() -> applyDeviceMode(), 100);
        }
    }

    private void writeTaiyangshenMode(int mode) {
        // Returns at once: no payload is written and no retry is scheduled.
        return;
    }

    /**
     * Bytes 2 and 3 are both chosen by mode, and bytes 0 and 1 are fixed.
     */
    private void writeXinghoMode(int mode) {
        BluetoothGattService service = gatt.getService(XINGHO_SERVICE_UUID);
        if (service == null) return;
        BluetoothGattCharacteristic ch = service.getCharacteristic(XINGHO_WRITE_CHAR_UUID);
        if (ch == null) return;
        byte[] value = new byte[] {0x41, 0x54, 0x00, 0x00};
        switch (mode) {
            case 0:
                value[2] = 0x00;
                value[3] = (byte) 0x8C;
                break;
            case 1:
                value[2] = 0x01;
                value[3] = (byte) 0x8B;
                break;
            default:
                return;
        }
        boolean write = ch.setValue(value);
        if (write) {
            write = gatt.writeCharacteristic(ch);
        }
        if (!write) {
            // 100ms後再嘗試寫入一次
            new Handler(Looper.getMainLooper()).postDelayed(() -> applyDeviceMode(), 100);
        }
    }

    /**
     * The payload is the text "AT+IPR=7" for mode 0 or "AT+IPR=8" for mode 1, encoded as UTF-8.
     */
    private void writeYushanMode(int mode) {
        BluetoothGattService service = gatt.getService(YUSHAN_SERVICE_UUID);
        if (service == null) return;
        BluetoothGattCharacteristic ch = service.getCharacteristic(YUSHAN_WRITE_CHAR_UUID);
        if (ch == null) return;
        byte[] value;
        switch (mode) {
            case 0:
                value = "AT+IPR=7".getBytes(StandardCharsets.UTF_8);
                break;
            case 1:
                value = "AT+IPR=8".getBytes(StandardCharsets.UTF_8);
                break;
            default:
                return;
        }
        
        boolean write = ch.setValue(value);
        if (write) {
            write = gatt.writeCharacteristic(ch);
        }
        if (!write) {
            // 100ms後再嘗試寫入一次
            new Handler(Looper.getMainLooper()).postDelayed(() -> applyDeviceMode(), 100);
        }
    }

    // ================================== GATT Notification 解析職責 ========================================
    private BluetoothGattCharacteristic findNotifyCharacteristic() {
        // The service and characteristic are both chosen by the current bluetooth type, so a type
        // switch takes effect on the next enableNotifications.
        if (gatt == null) {
            return null;
        }
        
        BluetoothGattService service = findService();
        if (service == null) {
            return null;
        }

        switch (getBluetoothType()) {
            case "yushan":
                return service.getCharacteristic(YUSHAN_NOTIFY_CHAR_UUID);
            case "taiyangshen":
                return service.getCharacteristic(TAIYANGSHEN_CHAR_UUID);
            case "xingho":
                return service.getCharacteristic(XINGHO_NOTIFY_CHAR_UUID);
            case "uconnect":
                return service.getCharacteristic(UCONNECT_NOTIFY_CHAR_UUID);
            default:
                return null;
        }
    }
    
    private BluetoothGattService findService() {
        if (gatt == null) {
            return null;
        }
        switch (getBluetoothType()) {
            case "yushan":
                return gatt.getService(YUSHAN_SERVICE_UUID);
            case "taiyangshen":
                return gatt.getService(TAIYANGSHEN_SERVICE_UUID);
            case "xingho":
                return gatt.getService(XINGHO_SERVICE_UUID);
            case "uconnect":
                return gatt.getService(UCONNECT_SERVICE_UUID);
            default:
                return null;
        }
    }

    // OFF_CAR frame, 56 bytes
    private static final byte[] UCONNECT_NO_MEMBER_PREFIX = new byte[] {
            0x02, (byte) 0xC1, 0x00, 0x00, 0x00, 0x30
    };
    // ON_CAR frame, 20 bytes
    private static final byte[] UCONNECT_LOGGED_IDLE_21_PREFIX = new byte[] {
            0x02, (byte) 0xC2, 0x00, 0x00, 0x00, 0x0C
    };
    // ON_CAR frame, 19 bytes
    private static final byte[] UCONNECT_LOGGED_IDLE_31_PREFIX = new byte[] {
            0x02, (byte) 0xC2, 0x00, 0x00, 0x0C
    };
    // Meter data frame, 56 bytes
    private static final byte[] UCONNECT_MEMBER_BUSY_PREFIX = new byte[] {
            0x02, (byte) 0xB4, 0x00, 0x00, 0x00, 0x30
    };

    /**
     * Each frame starts with STX; a frame is accepted only when ETX is followed by 0x10 at its
     * last two bytes.
     */
    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int UCONNECT_NO_MEMBER_LEN = 56;
    private static final int UCONNECT_LOGGED_IDLE_21_LEN = 20;
    private static final int UCONNECT_MEMBER_BUSY_LEN = 56;

    /**
     * Returns the length of the frame recognised at pos, or 0. An index past the end of a partial
     * frame throws and lands in the catch, which also returns 0.
     */
    private int parseFrame(byte[] buffer, int pos) {
        try {
            if (buffer[pos] != STX) {
                return 0;
            }
            // For a 56-byte frame, offset 6 + 48 = 54 holds ETX and 55 holds 0x10, the final byte.
            if ((buffer[pos + 1] == UCONNECT_NO_MEMBER_PREFIX[1]) &&
                (buffer[pos + 2] == UCONNECT_NO_MEMBER_PREFIX[2]) &&
                (buffer[pos + 3] == UCONNECT_NO_MEMBER_PREFIX[3]) &&
                (buffer[pos + 4] == UCONNECT_NO_MEMBER_PREFIX[4]) &&
                (buffer[pos + 5] == UCONNECT_NO_MEMBER_PREFIX[5]) &&
                (buffer[pos + 6 + 48] == ETX) &&
                (buffer[pos + 6 + 49] == 0x10)) {
                setState(10);
                return UCONNECT_NO_MEMBER_LEN;
            }
            // For the 20-byte layout, ETX sits at 6 + 12 = 18 and 0x10 at 19.
            if ((buffer[pos + 1] == UCONNECT_LOGGED_IDLE_21_PREFIX[1]) &&
                (buffer[pos + 2] == UCONNECT_LOGGED_IDLE_21_PREFIX[2]) &&
                (buffer[pos + 3] == UCONNECT_LOGGED_IDLE_21_PREFIX[3]) &&
                (buffer[pos + 4] == UCONNECT_LOGGED_IDLE_21_PREFIX[4]) &&
                (buffer[pos + 5] == UCONNECT_LOGGED_IDLE_21_PREFIX[5]) &&
                (buffer[pos + 6 + 12] == ETX) &&
                (buffer[pos + 6 + 13] == 0x10)) {
                setState(11);
                return UCONNECT_LOGGED_IDLE_21_LEN;
            }
            // This variant checks only five prefix bytes, with ETX at 17 and 0x10 at 18. Because
            // it comes after the 20-byte check, data matching both layouts is read as 20 bytes.
            if ((buffer[pos + 1] == UCONNECT_LOGGED_IDLE_31_PREFIX[1]) &&
                (buffer[pos + 2] == UCONNECT_LOGGED_IDLE_31_PREFIX[2]) &&
                (buffer[pos + 3] == UCONNECT_LOGGED_IDLE_31_PREFIX[3]) &&
                (buffer[pos + 4] == UCONNECT_LOGGED_IDLE_31_PREFIX[4]) &&
                (buffer[pos + 5 + 12] == ETX) &&
                (buffer[pos + 5 + 13] == 0x10)) {
                setState(11);
                // 20 - 1 gives this variant's 19-byte length.
                return UCONNECT_LOGGED_IDLE_21_LEN-1;
            }
            if ((buffer[pos + 1] == UCONNECT_MEMBER_BUSY_PREFIX[1]) &&
                (buffer[pos + 2] == UCONNECT_MEMBER_BUSY_PREFIX[2]) &&
                (buffer[pos + 3] == UCONNECT_MEMBER_BUSY_PREFIX[3]) &&
                (buffer[pos + 4] == UCONNECT_MEMBER_BUSY_PREFIX[4]) &&
                (buffer[pos + 5] == UCONNECT_MEMBER_BUSY_PREFIX[5]) &&
                (buffer[pos + 6 + 48] == ETX) &&
                (buffer[pos + 6 + 49] == 0x10)) {
                // Decoding happens before the change check, so every busy frame is parsed even
                // when its contents repeat.
                BleStatus state = parseMeterData(buffer, pos);
                Log.d(TAG, "meter data: " + state.toString());
                // 只有有更新資料時才執行
                if (!state.equals(GlobalState.bleStatus)) {
                    // GlobalState.bleStatus holds the last published data; updating it first means
                    // identical frames that follow are not published again.
                    GlobalState.bleStatus = state;
                    for (MeterListener listener : snapshotListeners()) {
                        try {
                            listener.onMeterData(state);
                        } catch (Exception ex) {
                            // do nothing
                        }
                    }
                    // 打表數據更新
                    EventBus eventBus = EventBus.getDefault();
                    eventBus.post(MeterCommands.buildMeterTrigger("GET_FARE"));
                }
                return UCONNECT_MEMBER_BUSY_LEN;
            }
        } catch (Exception ex) {
            // Frame not complete yet; wait for more data.
        }
        return 0;
    }

    // Parse the full meter frame (56 bytes) into BleStatus
    private BleStatus parseMeterData(byte[] buffer, int pos) {
        // Offsets are relative to the STX byte, with distance at +18, time at +22, eip at +26,
        // low-speed time at +32, price at +34 and low-speed distance at +36.
        String sendingNumber = ByteUtils.readString(buffer, pos + 10, 7);
        String status = ByteUtils.readString(buffer, pos + 17, 1);
        long distance = ByteUtils.readInt(buffer, pos + 18);
        long time = ByteUtils.readInt(buffer, pos + 22);
        short price = ByteUtils.readShort(buffer, pos + 34);
        short lowSpeedDistance = ByteUtils.readShort(buffer, pos + 36);
        short lowSpeedTime = ByteUtils.readShort(buffer, pos + 32);
        int eip = ByteUtils.readInt(buffer, pos + 26);
        // Distance and time are multiplied by 1000 before storing, and low-speed time is passed
        // ahead of low-speed distance in the constructor.
        return new BleStatus(sendingNumber, status, distance * 1000L, time * 1000L, price, lowSpeedTime, lowSpeedDistance, eip);
    }
}
