/*
 * Shows a caller-owned list of Bluetooth devices in a list view without copying it. setData swaps
 * the list reference and redraws, and getItem and getItemId go by position, so a clicked position
 * indexes straight into the caller's list.
 */
package com.quaranor.walkietalkie.chat;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the very list that setData hands it, in its order, one "name \n address" row per device,
 * so a row position indexes the caller's list.
 */
public class PairedDeviceListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Starts empty, so getCount returns 0 before setData is called.
     */
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>();

    public PairedDeviceListAdapter(Context context) {
        mContext = context;
    }

    public void setData(ArrayList<BluetoothDevice> deviceList) {
        // Kept by reference; if the caller changes the list later, it must call setData or
        // notifyDataSetChanged again to redraw.
        mDeviceList = deviceList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view is inflated only when none is passed in, and its text is
        // always set again.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_name, parent, false);
        BluetoothDevice device = mDeviceList.get(position);
        ((TextView) convertView.findViewById(R.id.tv)).setText(device.getName() + " \n" + device.getAddress());
        return convertView;
    }
}
