/*
 * Static helpers for the remote screen: a startup check that location and Bluetooth are usable, a
 * shared message dialog, a toast shortcut, and a table that turns spoken phrases into tap codes.
 * The check runs through isLocationPermitted and isBtPermitted and prompts the user to fix
 * whatever fails. When location is off, the check uses showDialog to send the user to system
 * settings.
 */
package com.valvira.mf900.utility;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valvira.mf900.R;

public class ServiceUtility {

    /**
     * Holds the latest dialog so showDialog can dismiss it before opening another, which keeps at
     * most one message dialog from this class on screen.
     */
    private static Dialog dialog;
    

    public static boolean arePermissionsGiven(Context context) {
        return checkPermissions(context);
    }

    /**
     * Both checks always run with no early exit, so one call can raise the location permission
     * request, the location dialog and the Bluetooth enable request together; the result is true
     * only when both pass.
     */
    private static boolean checkPermissions(final Context context) {
        boolean allPermissionsGiven = true;
        boolean locationPermitted = isLocationPermitted(context);

        if (!locationPermitted) {
            allPermissionsGiven = false;
            // Cast needs an Activity context; request code 1 is only sent, no result handler
            // exists.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        if (!isBtPermitted(context)) {
            allPermissionsGiven = false;
        }

        return allPermissionsGiven;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    private static boolean isLocationEnabled(Context context) {
        // From KitKat on, the LOCATION_MODE setting decides, and a missing setting counts as
        // disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }else{
            // On older versions, location counts as on when the allowed-providers list is
            // non-empty.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * True only when coarse location is granted and location services are on. A missing permission
     * returns false with no prompt here, because checkPermissions requests it. A granted
     * permission with location off shows the dialog, and its OK button opens location settings.
     */
    private static boolean isLocationPermitted(final Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            boolean locEnabled = isLocationEnabled(context);
            if (locEnabled) {
                return true;
            } else {
                showDialog(context, "Location must be enabled for android 6.0 and up to scan for BT devices.", new ServiceUtility.singleAdapterCallback() {
                    @Override
                    public void okButton() {
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(myIntent);
                    }
                });

            }
        }

        return false;
    }

    /**
     * True only when BLUETOOTH is granted and a default adapter exists and is enabled. When the
     * permission is granted but the adapter is off or absent, it starts the system request to turn
     * Bluetooth on and still returns false, so the result stays false until a later check.
     */
    private static boolean isBtPermitted(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) ==
                PackageManager.PERMISSION_GRANTED) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if(btAdapter != null && btAdapter.isEnabled()) {
                return true;
            }else{
                context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        }
        return false;
    }


    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showDialog(Context context, String message, final singleAdapterCallback adapterCallback) {

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_message);

        TextView titleTV = dialog.findViewById(R.id.title);
        TextView messageTV = dialog.findViewById(R.id.message);
        Button okBtn = dialog.findViewById(R.id.ok_button);

        messageTV.setText(message);

        // OK closes the dialog before the callback runs, so a callback that opens a new screen or
        // dialog starts with this one already dismissed.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                adapterCallback.okButton();
            }
        });
        dialog.show();
    }


    /**
     * Implement this on any class that will handle actions on the dialog.
     */
    public interface singleAdapterCallback {
        void okButton();
    }

    public static void showMessageWithActions() {
    }

    // Maps a recognised voice phrase to the tap code handled by sendCommand.
    public static int processVoiceCommand(String command) {

        // Matching is exact and case-sensitive, so phrases must arrive lower-cased with single
        // spaces, and a null phrase throws NullPointerException from the string switch. Variant
        // spellings such as "lumber app" map to the same code.
        switch (command) {
            // Voice moves use the max codes: "head up" gives 107, which sendCommand turns into
            // LIFT_HEAD_UP_MAX rather than the 101 step move, and "foot down" gives 1010 for
            // LIFT_FOOT_DOWN_MAX.
            case "head up":
                return 107;

            case "head down":
                return 108;

            case "foot up":
                return 109;

            case "foot down":
                return 1010;

            case "lumbar up":
            case "lumbar app":
            case "lumber up":
            case "lumber app":
                return 1011;

            case "lumbar down":
            case "lumber down":
                return 1012;

            case "stop":
            case "stop lift":
                return 100;

            case "lounge":
                return 113;

            case "incline":
            case "inclined":
                return 115;

            case "snore":
                return 112;

            case "0":
            case "zero":
                return 114;

            case "flat":
                return 111;

            case "massage on":
                return 129;

            case "massage off":
                return 125;

            case "wave 1":
            case "wave one":
                return 126;

            case "wave 2":
            case "wave two":
                return 127;

            case "wave 3":
            case "wave three":
                return 128;

            case "light on":
            case "lights on":
            case "toggle light":
            case "toggle lights":
                return 130;

            case "light off":
            case "lights off":
                return 131;

            // An unknown phrase gives 0, which matches no case in sendCommand and ends in its "No
            // Command Found." toast.
            default:
                return 0;
        }
    }


    public static boolean checkButtonborders(int x, int y, int padding) {
        return false;
    }

}
