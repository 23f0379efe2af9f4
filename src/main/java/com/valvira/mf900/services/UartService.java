/*
 * Keeps one GATT link per bed address. Once service discovery finds the UART RX characteristic, it
 * records that characteristic so write can reach the bed. Clients bind in-process through
 * LocalBinder, call initialize before connect, and learn of link changes from local broadcasts.
 * hasConnection, getConnectedAddress and isInTandemMode count only beds whose RX was found, not
 * links still coming up. The GATT callback runs off the main thread, so both maps are changed only
 * under the service's own lock.
 */
package com.valvira.mf900.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the GATT links to the beds (two beds connected is tandem mode) over the Nordic UART
 * service, writes command frames to each bed's RX characteristic and broadcasts link changes on
 * LocalBroadcastManager.
 */
public class UartService extends Service {

    /**
     * These go out only through LocalBroadcastManager, so receivers must register there.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * The service UUID is looked up after discovery, and the characteristic UUID names the one
     * inside it that frames are written to.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * getService hands back this same instance, which works only for callers in the app's own
     * process.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    // Open links by address, and the RX characteristic of each bed whose UART service was found.
    private final Map<String, BluetoothGatt> links = new HashMap<>();
    /**
     * write looks up the link under the same address, so every key here needs a matching entry in
     * links.
     */
    private final Map<String, BluetoothGattCharacteristic> connectedRx = new HashMap<>();

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closes every open link, including ones still connecting, and empties both maps.
        synchronized (this) {
            for (BluetoothGatt gatt : links.values()) {
                gatt.close();
            }
            links.clear();
            connectedRx.clear();
        }
        super.onDestroy();
    }

    /**
     * Returns false when the system gives no Bluetooth manager or adapter; connect then refuses
     * every address.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        return bluetoothAdapter != null;
    }

    /**
     * True means a link was started or already exists, not that the bed is ready, since its RX is
     * stored only in onServicesDiscovered. A repeated call for the same address opens no second
     * link, and getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public synchronized boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        if (!links.containsKey(address)) {
            // autoConnect false asks for a direct connection now rather than waiting for the
            // device to turn up.
            links.put(address, bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback));
        }
        return true;
    }

    /**
     * The RX is dropped at once so write stops reaching this bed. The link itself stays in links
     * until the disconnected callback's release removes and closes it. An unknown address does
     * nothing.
     */
    public synchronized void disconnect(String address) {
        BluetoothGatt gatt = links.get(address);
        if (gatt != null) {
            connectedRx.remove(address);
            gatt.disconnect();
        }
    }

    /**
     * Null entries are skipped, and each address goes through connect, so links already open are
     * left as they are.
     */
    public void reconnect(String[] addresses) {
        if (addresses == null) {
            return;
        }
        for (String address : addresses) {
            if (address != null) {
                connect(address);
            }
        }
    }

    // Tandem beds move together, so the frame goes to every connected bed.
    public synchronized void write(byte[] value, int writeType) {
        // With no bed ready the loop does nothing and the frame is dropped without notice.
        for (Map.Entry<String, BluetoothGattCharacteristic> entry : connectedRx.entrySet()) {
            BluetoothGattCharacteristic rx = entry.getValue();
            rx.setValue(value);
            rx.setWriteType(writeType);
            // writeCharacteristic starts the write and returns, and its outcome is not checked
            // here.
            links.get(entry.getKey()).writeCharacteristic(rx);
        }
    }

    public synchronized boolean hasConnection() {
        return !connectedRx.isEmpty();
    }

    public synchronized String[] getConnectedAddress() {
        // A new array on each call, in HashMap order, so callers must not rely on the order.
        return connectedRx.keySet().toArray(new String[0]);
    }

    public synchronized boolean isInTandemMode() {
        // Tandem means two or more beds with their RX found.
        return connectedRx.size() >= 2;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is ignored; only the new state decides the branch.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED);
                broadcastConnectionState(BluetoothAdapter.STATE_CONNECTED);
                // Listeners hear of the link before its RX exists, and hasConnection stays false
                // until discovery succeeds.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Release comes before the broadcasts, so receivers that query hasConnection
                // already see the bed gone.
                release(gatt);
                broadcast(ACTION_GATT_DISCONNECTED);
                broadcastConnectionState(BluetoothAdapter.STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is handled the same way as a missing UART service.
            BluetoothGattService uart = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(RX_SERVICE_UUID) : null;
            BluetoothGattCharacteristic rx = uart != null ? uart.getCharacteristic(RX_CHAR_UUID) : null;
            if (rx == null) {
                // A device without the UART service is of no use: its link is freed at once.
                release(gatt);
                broadcast(DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }
            // This runs on the callback thread while write may run on another, hence the lock.
            synchronized (UartService.this) {
                connectedRx.put(gatt.getDevice().getAddress(), rx);
            }
            broadcast(ACTION_GATT_SERVICES_DISCOVERED);
        }
    };

    // Forgets the link and frees it.
    private void release(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        synchronized (this) {
            connectedRx.remove(address);
            links.remove(address);
        }
        // close is called after the maps no longer refer to this link, and outside the lock.
        gatt.close();
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void broadcastConnectionState(int state) {
        // Uses the system's connection-state action and extra names, but the intent is delivered
        // only within the app.
        Intent intent = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
