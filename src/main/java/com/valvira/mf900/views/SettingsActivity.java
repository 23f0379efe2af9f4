/*
 * Lists nearby and already-connected BLE bed units and lets the user connect or disconnect them
 * through a bound UartService. onCreate wires the buttons and then polls for permissions. Once
 * they are granted, setup builds the list, starts a five-second LE scan for names containing
 * "iFlex", registers the UART broadcast receiver, and binds and starts the service. The service
 * binding and the GATT broadcasts keep the adapter's connected marks in step with the service,
 * while isScanning gates both refreshing and tapping list entries. onDestroy stops and unbinds the
 * service, clears the permission poll and drops the receiver.
 */
package com.valvira.mf900.views;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valvira.mf900.R;
import com.valvira.mf900.adapters.DeviceAdapter;
import com.valvira.mf900.constants.Commands;
import com.valvira.mf900.services.UartService;
import com.valvira.mf900.utility.ServiceUtility;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {
    private ListView deviceList;
    private Button refreshButton;
    private SwipeRefreshLayout refresher;
    private ProgressBar loadCircle;
    /**
     * Assumed true until checkPermissions finds otherwise; both refreshAction and the timed
     * re-check read it.
     */
    private boolean arePermissionsGiven = true;
    private Handler permissionHandler;
    private DeviceAdapter listAdapter;
    private ArrayList<BluetoothDevice> bleDevices;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private int REQUEST_ENABLE_BT = 99;
    /**
     * Starts true, so refresh and item taps are refused from launch until the first scan ends or
     * no scanner is found; only scanLeDevices and its timed stop change it.
     */
    private boolean isScanning = true;
    /**
     * Length of each LE scan in milliseconds; the stop is posted on handler when the scan begins.
     */
    private static long SCAN_PERIOD = 5000;
    private ScanCallback mLeScanCallback;
    private Handler handler;
    private UartService bleService;
    private Intent bleIntent;
    /**
     * Set when the user taps a connected device, so the next GATT_DISCONNECTED broadcast is taken
     * as requested and no reconnect is attempted.
     */
    private boolean isDisconnecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        loadCircle = findViewById(R.id.progressBar);
        deviceList = findViewById(R.id.device_list);
        refreshButton = findViewById(R.id.refresh_button);
        refresher = findViewById(R.id.swiperefresh);
        Button close = findViewById(R.id.close_button);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshAction();
            }
        });

        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAction();
            }
        });

        // Everything that touches Bluetooth waits inside setup, which this only calls once
        // permissions are confirmed.
        checkPermissions();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Acted on only while the scan flag is set and an adapter exists; the adapter is assigned
        // only in setup.
        if( bluetoothAdapter != null && isScanning )
            bluetoothAdapter.cancelDiscovery();
    }

    /*
     * Call to avoid leaks when Activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // bleIntent is set only once setup has bound and started the service, so an activity
        // closed before permissions were granted skips this.
        if( bleIntent != null ) {
            stopService(bleIntent);
            unbindService(bleServiceConnection);
            bleService = null;
        }

        if( permissionHandler != null ){
            // Drops any pending 10-second permission re-check so it does not run setup after the
            // activity is gone.
            permissionHandler.removeCallbacksAndMessages(null);
            permissionHandler = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Polls permission state: if missing, it re-checks every 10 seconds until granted, then runs
     * setup once. For example, permission granted 15 s after launch fails the check at 10 s and is
     * seen by the re-check at 20 s.
     */
    private void checkPermissions(){
        permissionHandler = new Handler();
        if( !ServiceUtility.arePermissionsGiven( this ) ){
            arePermissionsGiven = false;
            permissionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if( !arePermissionsGiven )
                        checkPermissions();
                }
            }, 10000);
        } else {
            arePermissionsGiven = true;
            setup();
        }
    }

    private void refreshAction(){
        // The swipe spinner is hidden straight away; scan progress is shown by loadCircle and the
        // button text instead.
        refresher.setRefreshing(false);
        if( arePermissionsGiven && !isScanning ){
            // The list is rebuilt: cleared, refilled with the service's connected devices at the
            // top, then extended by the new scan's results.
            bleDevices.clear();
            getConnectedDevice();
            listAdapter.notifyDataSetChanged();
            refreshButton.setText( "Scanning for Devices..." );
            scanLeDevices( true );
        } else {
            if( !arePermissionsGiven ){
                // Called only for its side effect, which prompts for permissions; the
                // result is ignored and arePermissionsGiven stays false until the timed re-check
                // sees the grant.
                ServiceUtility.arePermissionsGiven( this );
            }
        }
    }


    /*
     * This is called after permissions are given. This inflates the device
     * list, initiates bluetooth service scan callbacks and click listeners.
     */
    private void setup(){
        // bleDevices is shared by the adapter, the scan callback, getConnectedDevice and the click
        // listener, so list positions index straight into it.
        bleDevices = new ArrayList<>();
        listAdapter = new DeviceAdapter( this, bleDevices );
        deviceList.setAdapter( listAdapter );

        handler = new Handler();

        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (result != null && result.getDevice() != null) {
                    final BluetoothDevice device = result.getDevice();
                    // Skips devices already listed (BluetoothDevice equality is by address),
                    // devices with no name, and any whose name lacks "iFlex".
                    if (!bleDevices.contains(device) && device.getName() != null && device.getName().contains("iFlex")){
                        bleDevices.add(result.getDevice());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread because the scan callback can arrive on a
                                // binder thread. Before the service is bound nothing is known to be
                                // connected; onServiceConnected marks the connected ones.
                                listAdapter.setConnected(bleService != null ? bleService.getConnectedAddress() : null);
                            }
                        });
                    }
                }
            }
        };

        if( arePermissionsGiven ) {
            // arePermissionsGiven is true here because checkPermissions sets it just before
            // calling setup, so the first scan starts at once.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            scanLeDevices( true );
        }

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a scan runs; position indexes bleDevices because the
                // adapter is built on that list.
                if( !isScanning ){
                    BluetoothDevice mDevice = bleDevices.get( position );
                    if( listAdapter.isDeviceConnected( position ) ) {
                        // The flag is set before disconnecting so the broadcast that follows does
                        // not trigger a reconnect.
                        isDisconnecting = true;
                        bleService.disconnect( mDevice.getAddress() );
                        listAdapter.disconnectDevice( mDevice.getAddress() );
                    } else {
                        // A new connection is refused while the service reports tandem mode.
                        if( !bleService.isInTandemMode() ) {
                            bleService.connect(mDevice.getAddress());
                        } else {
                            ServiceUtility.showToast(SettingsActivity.this, "You are already controlling a tandem unit.");
                        }
                    }
                }
            }
        });


        // Registered only here, after permissions; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, getBroadcastIntentFilter());

        // Binding delivers bleService through onServiceConnected; starting it as well keeps the
        // service running apart from the binding until onDestroy stops it.
        if (bleIntent == null) {
            bleIntent = new Intent( this, UartService.class );
            bindService( bleIntent, bleServiceConnection, Context.BIND_AUTO_CREATE );
            startService( bleIntent );
        }
    }

    /**
     * Intent filter for the BLE service broadcasts
     */
    private IntentFilter getBroadcastIntentFilter() {
        // Only these six service actions reach the receiver through the local broadcast manager.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED" );
        intentFilter.addAction( "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED" );
        intentFilter.addAction( "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED" );
        intentFilter.addAction( "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE" );
        intentFilter.addAction( "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART" );
        intentFilter.addAction( "com.example.sample_user.sampleremote.action.SERVICEOK" );
        return intentFilter;
    }


 /*
  * Toggles device search. If scanning...
  * Handler posts a delay to stop scanning after SCAN_PERIOD
  * Otherwise we stop device scan.
  */
    private void scanLeDevices(final boolean enable) {
        // The scanner is fetched on every call because Bluetooth may have been switched since the
        // last scan; getBluetoothLeScanner returns null while Bluetooth is off.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        // With Bluetooth off there is no scanner: no scan runs, and a refresh may try again.
        if( leScanner == null ) {
            isScanning = false;
            refreshButton.setText("Scan For Devices Again");
            return;
        }
        if( enable ) {
            // The stop is scheduled as the scan starts, so every scan begun here ends SCAN_PERIOD
            // later and flips the spinner and button back to idle.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isScanning = false;
                    loadCircle.setVisibility(View.INVISIBLE);
                    refreshButton.setText("Scan For Devices Again");
                    leScanner.stopScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            isScanning = true;
            loadCircle.setVisibility(View.VISIBLE);
            leScanner.startScan( mLeScanCallback );
        } else {
            isScanning = false;
            loadCircle.setVisibility(View.INVISIBLE);
            leScanner.stopScan( mLeScanCallback );
        }
    }


    /*
     * Receivers for BLE service connection and disconnection
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        ServiceUtility.showToast( SettingsActivity.this, "Bed connected" );
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        ServiceUtility.showToast( SettingsActivity.this, "The Bed has Disconnected" );
                        break;
                }
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
                ServiceUtility.showToast( SettingsActivity.this, "The Bed has Disconnected" );
                // Unexpected drops are retried on the addresses the adapter still marks as
                // connected. The flag is cleared either way, so only one disconnect per tap counts
                // as requested.
                if( !isDisconnecting ) {
                    bleService.reconnect(listAdapter.getConnected());
                }
                isDisconnecting = false;
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Once services are discovered, the authentication command is written first, then
                // the list marks the addresses the service now reports as connected.
                bleService.write(Commands.CBOX_AUTHENTICATION, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT );
                listAdapter.setConnected( bleService.getConnectedAddress() );
            }

            if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
                byte[] txValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
                byte[] dataValue = intent.getByteArrayExtra("com.nordicsemi.nrfUART.FIRMWARE_EXTRA_DATA");
            }

            if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")){
                ServiceUtility.showToast( SettingsActivity.this, "Device doesn't support UART." );
            }

            if (action.equals("com.example.sample_user.sampleremote.action.SERVICEOK")){
            }
        }
    };

    /*
    * Code to managed Service lifecycle.
    */
    private ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName componentName, IBinder service ) {
            // The binder yields the running service instance; it is initialized, then its
            // already-connected devices are put at the top of the list.
            bleService = ((UartService.LocalBinder) service ).getService();
            bleService.initialize();
            getConnectedDevice();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Toast.makeText(getBaseContext(), "Android Bluetooth has experienced an error, please restart the app.", Toast.LENGTH_SHORT).show();
        }
    };

    private void getConnectedDevice(){
        // Nothing is added when the service reports no connections (null).
        final String[] connected = bleService.getConnectedAddress();
        if( connected != null ){
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE );
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            // Each non-null address is inserted at index 0, so connected devices sit above scanned
            // ones in reverse array order: addresses [A, B] give the list B, A, then the rest.
            for( String address : connected ) {
                if( address != null ) {
                    final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    bleDevices.add( 0, device );
                }
            }
            listAdapter.setConnected( connected );

            // The list is redrawn on the UI thread, as adapter changes must be.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
