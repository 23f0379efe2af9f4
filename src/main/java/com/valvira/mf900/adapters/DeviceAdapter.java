/*
 * Turns a caller-owned list of Bluetooth devices into rows whose status mark depends on a separate
 * array of connected addresses. setConnected swaps that array and disconnectDevice blanks entries
 * in it, and both then call notifyDataSetChanged so the list rebinds; getView asks
 * isDeviceConnected for each row it binds.
 */
package com.valvira.mf900.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvira.mf900.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rows of the settings screen's device list: each device's name and address, marked while it is
 * one of the connected addresses.
 */
public class DeviceAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy, so changes to it show only after notifyDataSetChanged.
     */
    private final ArrayList<BluetoothDevice> devices;
    private String[] connected = new String[0];

    public DeviceAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
    }

    // Null is taken as no connected device.
    public void setConnected(String[] addresses) {
        // The array is kept as given, so blanking by disconnectDevice also shows in the caller's
        // array.
        connected = addresses != null ? addresses : new String[0];
        notifyDataSetChanged();
    }

    public String[] getConnected() {
        return connected;
    }

    public boolean isDeviceConnected(int position) {
        return Arrays.asList(connected).contains(devices.get(position).getAddress());
    }

    /**
     * Matching slots become null rather than being removed, so getConnected keeps its length;
     * address must not be null, because equals is called on it.
     */
    public void disconnectDevice(String address) {
        for (int i = 0; i < connected.length; i++) {
            if (address.equals(connected[i])) {
                connected[i] = null;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.device_element, parent, false);
        BluetoothDevice device = devices.get(position);
        ((TextView) row.findViewById(R.id.device_name)).setText(device.getName());
        ((TextView) row.findViewById(R.id.device_address)).setText(device.getAddress());
        // Both states are set each time because a recycled row may still carry another device's
        // mark.
        row.findViewById(R.id.device_status).setVisibility(isDeviceConnected(position) ? View.VISIBLE : View.GONE);
        return row;
    }
}
