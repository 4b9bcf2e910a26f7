/*
 * Wraps the BluetoothAdapter for the nearby-devices screen and drives its list from system
 * broadcasts. The constructor registers one receiver for found devices, the end of discovery and
 * adapter state changes. Found devices go to NearByDevicesAdapter, the end of a scan updates two
 * views, and a change to STATE_ON starts discovery only if turnOnBluetoothAndScheduleDiscovery set
 * the flag first. Views are looked up by id on the activity, so its layout must hold
 * nearby_rel_scan and nearby_lbl_no_devices.
 */
package com.quaranor.walkietalkie.chat.classes;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.quaranor.walkietalkie.chat.R;
import com.quaranor.walkietalkie.chat.adapters.NearByDevicesAdapter;

/**
 * Scans for devices and hands each found one to the list; when a scan ends it hides the scanning
 * view, and shows the "no devices" label if nothing was found. It also turns Bluetooth on and pairs.
 */
public class BluetoothController {
    private static final int REQUEST_ENABLE_BT = 1000;

    private final Activity activity;
    private final BluetoothAdapter bluetoothAdapter;
    private final NearByDevicesAdapter adapter;
    /**
     * Set only by turnOnBluetoothAndScheduleDiscovery and cleared when the on state arrives, so
     * Bluetooth turned on elsewhere does not start a scan.
     */
    private boolean discoveryScheduled = false;

    public BluetoothController(Activity activity, BluetoothAdapter bluetoothAdapter, NearByDevicesAdapter adapter) {
        this.activity = activity;
        this.bluetoothAdapter = bluetoothAdapter;
        this.adapter = adapter;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // One receiver handles all three actions for as long as it stays registered on the
        // activity.
        activity.registerReceiver(receiver, filter);
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    public void startDiscovery() {
        bluetoothAdapter.startDiscovery();
    }

    public void cancelDiscovery() {
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Asks to turn Bluetooth on; discovery starts, and the "no devices" label hides, once the
     * adapter reports that it is on.
     */
    public void turnOnBluetoothAndScheduleDiscovery() {
        discoveryScheduled = true;
        // The result returns to the activity's onActivityResult under request code 1000; the scan
        // does not wait for that result but for the state broadcast.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public boolean isAlreadyPaired(BluetoothDevice device) {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Returns whether bonding started.
     */
    public boolean pair(BluetoothDevice device) {
        // Returns false if bonding could not start; the outcome arrives later as a bond-state
        // broadcast, which this receiver does not handle.
        return device.createBond();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // addDevice drops repeats, so every found broadcast can be passed on as it comes.
                adapter.addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                activity.findViewById(R.id.nearby_rel_scan).setVisibility(View.GONE);
                // The count is checked only when the scan ends, so the label shows only after a
                // scan that found nothing.
                if (adapter.getItemCount() == 0)
                    activity.findViewById(R.id.nearby_lbl_no_devices).setVisibility(View.VISIBLE);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON
                    && discoveryScheduled) {
                // Cleared first, so a repeated on broadcast does not start a second scan.
                discoveryScheduled = false;
                activity.findViewById(R.id.nearby_lbl_no_devices).setVisibility(View.GONE);
                startDiscovery();
            }
        }
    };
}
