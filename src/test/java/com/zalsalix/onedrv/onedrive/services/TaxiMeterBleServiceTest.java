package com.zalsalix.onedrv.onedrive.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import app.event.EventMessage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The meter link: the saved meter's GATT is kept, its mode written, and its frames turned into ON_CAR / OFF_CAR. */
@RunWith(RobolectricTestRunner.class)
public class TaxiMeterBleServiceTest {
    private static final String METER = "00:11:22:33:44:55";
    private final List<String> triggers = new CopyOnWriteArrayList<>();
    private TaxiMeterBleService service;
    private BluetoothDevice meter;
    private BluetoothGattCharacteristic notify;

    @Subscribe
    public void onMessage(EventMessage message) {
        if ("METER_TRIGGER".equals(message.payload.optJSONObject("data").optString("cmd"))) {
            triggers.add(message.payload.optJSONObject("data").optString("argStr"));
        }
    }

    @Before
    public void connect() {
        EventBus.getDefault().register(this);
        RuntimeEnvironment.getApplication().getSharedPreferences("taxi_meter_ble_service", Context.MODE_PRIVATE).edit()
                .clear().putString("bluetooth_type", "uconnect").putInt("device_type", 1).commit();
        service = Robolectric.setupService(TaxiMeterBleService.class);
        meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(METER);
        service.connectDevice(meter);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    private BluetoothGatt linkUp() {
        BluetoothGatt gatt = shadowOf(meter).getBluetoothGatts().get(0);
        BluetoothGattService uconnect = new BluetoothGattService(UUID.fromString("0003abcd-0000-1000-8000-00805f9b0131"), 0);
        notify = new BluetoothGattCharacteristic(UUID.fromString("00031201-0000-1000-8000-00805f9b0130"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        uconnect.addCharacteristic(notify);
        uconnect.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00031203-0000-1000-8000-00805f9b0130"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(uconnect);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(meter).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertEquals(0, service.getState());
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    private void receive(BluetoothGatt gatt, byte[] bytes) {
        notify.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    private static byte[] frame(int length, int... head) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < head.length; i++) {
            bytes[i] = (byte) head[i];
        }
        bytes[length - 2] = 0x03;
        bytes[length - 1] = 0x10;
        return bytes;
    }

    @Test
    public void savedMeterIsLinkedAndSetToItsDeviceMode() {
        BluetoothGatt gatt = linkUp();

        assertEquals(1, service.getState());
        assertEquals(meter, service.getConnectedDevice());
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x07, 0x00, 0x00}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void framesSplitAcrossNotificationsGiveOnCarThenOffCar() {
        BluetoothGatt gatt = linkUp();
        byte[] onCar = frame(20, 0x02, 0xC2, 0, 0, 0, 0x0C);
        receive(gatt, java.util.Arrays.copyOf(onCar, 9));
        assertEquals(1, service.getState());
        receive(gatt, java.util.Arrays.copyOfRange(onCar, 9, 20));
        assertEquals(11, service.getState());

        receive(gatt, frame(56, 0x02, 0xC1, 0, 0, 0, 0x30));
        receive(gatt, frame(56, 0x02, 0xC1, 0, 0, 0, 0x30));
        assertEquals(10, service.getState());
        assertEquals(List.of("ON_CAR", "OFF_CAR"), triggers);
    }

    @Test
    public void aLinkFromAnotherDeviceIsClosedAndALostLinkMarksTheMeterOff() {
        linkUp();
        BluetoothGatt stranger = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
        BluetoothGattCallback callback = shadowOf(shadowOf(meter).getBluetoothGatts().get(0)).getGattCallback();
        callback.onConnectionStateChange(stranger, 0, BluetoothProfile.STATE_CONNECTED);
        assertTrue(shadowOf(stranger).isClosed());
        assertEquals(meter, service.getConnectedDevice());

        shadowOf(meter).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(-2, service.getState());
    }
}
