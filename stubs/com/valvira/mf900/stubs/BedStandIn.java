package com.valvira.mf900.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the bed, which can't be had here: a Bluetooth LE device played on Robolectric's
 * Bluetooth shadows. It advertises to the running scans, answers a GATT connection with the Nordic
 * UART service (unless it is made without it), records every frame written to its RX
 * characteristic in order, and can go out of range.
 */
public class BedStandIn {

    private static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    // What a device without the UART service offers instead.
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every frame written to RX, oldest first. */
    public final List<byte[]> frames = new ArrayList<>();
    private final boolean hasUart;
    private BluetoothGatt gatt;

    public BedStandIn(String name, String address, boolean hasUart) {
        this.hasUart = hasUart;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** One advertisement, as a bed in range sends again and again; it reaches every running scan. */
    public void advertise() {
        // The scan record passed here is null, so the app sees no advertised data such as service
        // UUIDs or a local name, whereas a real advertisement always carries a scan record.
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The bed goes out of range: the link drops without the app asking. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt link = shadowOf(newGatt);
        if (hasUart) {
            BluetoothGattService uart = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            uart.addCharacteristic(new BluetoothGattCharacteristic(UART_RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            link.addDiscoverableService(uart);
        } else {
            link.addDiscoverableService(new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        final BluetoothGattCallback app = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (UART_RX.equals(characteristic.getUuid())) {
                    frames.add(characteristic.getValue().clone());
                }
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // The link comes up after connectGatt has returned, as a real bed's does.
        new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(device.getAddress()));
    }
}
