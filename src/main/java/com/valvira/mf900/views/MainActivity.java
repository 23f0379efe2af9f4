/*
 * The main remote screen: it hosts the swipeable remote pages with dot indicators, starts and
 * binds UartService, and turns tap codes from the pages into bed command bytes written over BLE.
 * onCreate runs the permission check, and setup then registers a local connection-state receiver
 * and starts and binds the service; onDestroy undoes all three. Pages call back through
 * FragmentListener. sendCommand maps each code to a Commands constant, and relayCommand writes it
 * only when permissions are granted and the service reports a connection; otherwise it sends the
 * user to settings.
 */
package com.valvira.mf900.views;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.valvira.mf900.R;
import com.valvira.mf900.adapters.RemotePagerAdapter;
import com.valvira.mf900.constants.Commands;
import com.valvira.mf900.services.UartService;
import com.valvira.mf900.utility.CustomViewPager;
import com.valvira.mf900.utility.FragmentListener;
import com.valvira.mf900.utility.ServiceUtility;

public class MainActivity extends AppCompatActivity implements FragmentListener {

    /**
     * Set in onCreate from the permission check; relayCommand reruns the check while it is false
     * and records the result, so commands go through once the permissions are granted.
     */
    private boolean arePermissionsGiven = true;
    private RemotePagerAdapter remotePagerAdapter;
    private CustomViewPager mViewPager;
    /**
     * Not referenced.
     */
    private int REQUEST_ENABLE_BT = 99;
    private boolean hasDeviceConnected;
    private boolean isLongTap = false;
    private int tapCode = 0;

    /**
     * Null until onServiceConnected runs, and again after onDestroy; relayCommand and
     * isConnectedToBed treat null as no bed connection.
     */
    private UartService bleService;
    /**
     * Non-null once setup has started the service; it keeps setup from binding twice and tells
     * onDestroy to stop the service.
     */
    private Intent bleIntent;
    /**
     * Holds bindService's return value and is set true on connection; onDestroy unbinds only when
     * it is true, because unbinding a connection that was never bound throws
     * IllegalArgumentException.
     */
    private boolean bleBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //$ Initiate Adapters
        remotePagerAdapter = new RemotePagerAdapter(getSupportFragmentManager(), this);

        //$ Initiate the ViewPager.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(remotePagerAdapter);

        //$ Initialise pagerDots
        TabLayout tabLayout = findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(mViewPager, true);

        // The check runs before setup and needs this Activity, because ServiceUtility casts the
        // context to Activity to request the permission; a false result only blocks commands
        // later, and setup still runs.
        if (!ServiceUtility.arePermissionsGiven(this)) {
            arePermissionsGiven = false;
        } else {
            arePermissionsGiven = true;
        }

        setup();
    }

    @Override
    protected void onDestroy() {

        // Both steps matter: the service was both started and bound, so it keeps running until it
        // is stopped and no bindings remain.
        if(bleIntent != null){
            stopService(bleIntent);
        }

        if (bleBound) {
            unbindService(bleServiceConnection);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        bleService = null;
        super.onDestroy();
    }


    // Method to start Connectivity to the BleService.
    private void setup() {
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach the
        // receiver; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, getBroadcastIntentFilter());

        if (bleIntent == null) {
            bleIntent = new Intent(this, UartService.class);

            // BIND_AUTO_CREATE creates the service if needed, and the extra startService keeps it
            // alive apart from this binding until onDestroy stops it.
            bleBound = bindService(bleIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
            startService(bleIntent);
        }
    }

    private ServiceConnection bleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            UartService.LocalBinder binder = (UartService.LocalBinder) rawBinder;
            bleService = binder.getService();
            bleBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only a toast is shown; bleService and bleBound are left unchanged.
            ServiceUtility.showToast(MainActivity.this, "Android Bluetooth has experienced an error, please restart the app.");
        }
    };

    //Bed connected/disconnected
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Only connected and disconnected change the flag; other states and the ERROR
                // default leave hasDeviceConnected as it was.
                switch (connectionState) {
                    case BluetoothAdapter.STATE_CONNECTED:
                        hasDeviceConnected = true;
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        ServiceUtility.showToast(MainActivity.this, "Your Bed has disconnected.");
                        hasDeviceConnected = false;
                        break;
                }
            }
        }
    };

    private static IntentFilter getBroadcastIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        return intentFilter;
    }


    //$ Relay command to the BLE service.
    protected void relayCommand(byte[] command) {

        // Without permissions the check reruns: while they are missing it reprompts the user and the
        // command is dropped; a grant is recorded, so this command and later ones go through.
        if (!arePermissionsGiven && !(arePermissionsGiven = ServiceUtility.arePermissionsGiven(this))) {

        } else if (bleService == null || !bleService.hasConnection()) {
            // Reached when permissions are granted but the service is not yet bound or has no bed
            // link; the command is dropped and the user is sent to settings to connect.
            ServiceUtility.showToast(MainActivity.this, "Please Connect to your Mattress Firm 900 Bed.");
            openSettings();

        } else {
            // WRITE_TYPE_DEFAULT requests a write with response from the device.
            bleService.write(command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    @Override
    public void toggleSwipeFeature(boolean onOff) {
        // Passes straight to CustomViewPager, where false makes the pager neither handle nor
        // intercept touches.
        mViewPager.setPagingEnabled(onOff);
    }

    @Override
    public boolean isConnectedToBed() {

        // Each false result also shows a toast and opens settings, so this call has a visible
        // effect whenever no bed is connected.
        if(bleService != null && bleService.hasConnection()){
            return true;
        }

        ServiceUtility.showToast(MainActivity.this, "Please Connect to your Rize Mattress Firm 900 Bed.");
        openSettings();
        return false;
    }

    //$ Map a tap code to its bed command or screen.
    @Override
    public void sendCommand(int tapCode) {
        // Codes 101 to 106 are step moves, and 107 to 109 with 1010 to 1012 are the matching max
        // moves; the max codes jump to 1010 because 111 and 112 already name presets. Codes 111 to
        // 118 are presets and memories, 121 to 131 are massage and light, and 999 and 1000 open
        // screens. For example, processVoiceCommand("lumbar down") gives 1012, which sends
        // LIFT_LUMBAR_DOWN_MAX.
        switch (tapCode) {
            //$ REST, STOP.
            case 100:
                relayCommand(Commands.LIFT_RELEASE);
                break;

            //$ HEAD UP.
            case 101:
                relayCommand(Commands.LIFT_HEAD_UP);
                break;

            //$ HEAD DOWN.
            case 102:
                relayCommand(Commands.LIFT_HEAD_DOWN);
                break;

            //$ FOOT UP.
            case 103:
                relayCommand(Commands.LIFT_FOOT_UP);
                break;

            //$ FOOT DOWN.
            case 104:
                relayCommand(Commands.LIFT_FOOT_DOWN);
                break;

            //$ LUMBAR UP.
            case 105:
                relayCommand(Commands.LIFT_LUMBAR_UP);
                break;

            //$ LUMBAR DOWN.
            case 106:
                relayCommand(Commands.LIFT_LUMBAR_DOWN);
                break;

            //$ HEAD UP MAX.
            case 107:
                relayCommand(Commands.LIFT_HEAD_UP_MAX);
                break;

            //$ HEAD DOWN MAX.
            case 108:
                relayCommand(Commands.LIFT_HEAD_DOWN_MAX);
                break;

            //$ FOOT UP MAX.
            case 109:
                relayCommand(Commands.LIFT_FOOT_UP_MAX);
                break;

            //$ FOOT DOWN MAX.
            case 1010:
                relayCommand(Commands.LIFT_FOOT_DOWN_MAX);
                break;

            //$ LUMBAR UP MAX.
            case 1011:
                relayCommand(Commands.LIFT_LUMBAR_UP_MAX);
                break;

            //$ LUMBAR DOWN MAX.
            case 1012:
                relayCommand(Commands.LIFT_LUMBAR_DOWN_MAX);
                break;

            //$ FLAT
            case 111:
                relayCommand(Commands.LIFT_PRESET_FLAT);
                break;

            //$ ANTI_SNORE
            case 112:
                relayCommand(Commands.LIFT_PRESET_ANTI_SNORE);
                break;

            //$ LOUNGE
            case 113:
                relayCommand(Commands.LIFT_PRESET_LOUNGE);
                break;

            //$ ZERO_G
            case 114:
                relayCommand(Commands.LIFT_PRESET_ZERO_G);
                break;

            // The incline preset, reached by the voice phrases "incline" and "inclined".
            case 115:
                relayCommand(Commands.LIFT_PRESET_INCLINE);
                break;

            //$ MEMORY ZERO_G
            case 116:
                relayCommand(Commands.LIFT_MEMORY_ZERO_G);
                break;

            //$ MEMORY INCLINE
            case 117:
                relayCommand(Commands.LIFT_MEMORY_INCLINE);
                break;

            //$ MEMORY LOUNGE
            case 118:
                relayCommand(Commands.LIFT_MEMORY_LOUNGE);
                break;

            //$ MASSAGE MOTOR
            case 121:
                relayCommand(Commands.MASSAGE_MOTOR_UP);
                break;

            //$ MASSAGE MOTOR DOWN
            case 122:
                relayCommand(Commands.MASSAGE_MOTOR_DOWN);
                break;

            //$ MASSAGE CONS MOTOR
            case 123:
                relayCommand(Commands.MASSAGE_CONS_MOTOR_UP);
                break;

            //$ MASSAGE CONS MOTOR DOWN
            case 124:
                relayCommand(Commands.MASSAGE_CONS_MOTOR_DOWN);
                break;

            //$ MASSAGE MOTOR Stop
            case 125:
                relayCommand(Commands.MASSAGE_MOTOR_STOP);
                break;

            // Codes 126 to 128 select the three wave patterns, 129 turns massage on, and 125 stops
            // it; voice phrases reach all of these.
            case 126:
                relayCommand(Commands.MASSAGE_MOTOR_WAVE1);
                break;

            case 127:
                relayCommand(Commands.MASSAGE_MOTOR_WAVE2);
                break;

            case 128:
                relayCommand(Commands.MASSAGE_MOTOR_WAVE3);
                break;

            case 129:
                relayCommand(Commands.MASSAGE_MOTOR_ON);
                break;

            // 130 sends the light switch command, which "light on" and the toggle phrases both
            // reach; 131 sends the off command.
            case 130:
                relayCommand(Commands.UBL_SWITCH);
                break;

            case 131:
                relayCommand(Commands.UBL_SWITCH_OFF);
                break;

            case 1000:
                openHelp();
                break;

            case 999:
                openSettings();
                break;

            // Also catches 0, the code processVoiceCommand returns for an unknown phrase.
            default:
                ServiceUtility.showToast(this, "No Command Found.");
                break;
        }
    }


    private void openHelp(){
        // Request code 0 is shared with settings; no result handler exists.
        startActivityForResult(new Intent(this, QuickHelpActivity.class), 0);
    }

    /**
     * relayCommand and isConnectedToBed also open this screen whenever no bed is connected, so the
     * user lands here to connect.
     */
    private void openSettings() {
        startActivityForResult(new Intent(this, SettingsActivity.class), 0);
    }

}
