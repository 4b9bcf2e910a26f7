/*
 * Keeps its own list of found devices for a RecyclerView, adding them one at a time and notifying
 * only the inserted row. A click on a row goes to the ListInteractionListener with that device and
 * its position.
 */
package com.quaranor.walkietalkie.chat.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaranor.walkietalkie.chat.R;
import com.quaranor.walkietalkie.chat.interfaces.ListInteractionListener;

import java.util.ArrayList;

/**
 * The devices found nearby, each row with the device's name, address and whether it is paired.
 */
public class NearByDevicesAdapter extends RecyclerView.Adapter<NearByDevicesAdapter.DeviceHolder> {
    private final Context context;
    private final ListInteractionListener<BluetoothDevice> listener;
    /**
     * Owned by the adapter: filled only by addDevice and emptied only by cleanView.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();

    public NearByDevicesAdapter(Context context, ListInteractionListener<BluetoothDevice> listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Adds a found device; one found again is not listed twice.
     */
    public void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality compares addresses, so a device that repeated found broadcasts
        // report is added only once.
        if (!devices.contains(device)) {
            devices.add(device);
            // The new device is last, so only its row is inserted; the third device, for example,
            // goes to position 2.
            notifyItemInserted(devices.size() - 1);
        }
    }

    public void cleanView() {
        devices.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceHolder(LayoutInflater.from(context).inflate(R.layout.device_name, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        BluetoothDevice device = devices.get(position);
        // Bond state is read at bind time, so a row shows the state from when it was last drawn.
        int paired = device.getBondState() == BluetoothDevice.BOND_BONDED ? R.string.lbl_paired : R.string.lbl_not_paired;
        holder.txt_device.setText(device.getName() + "\n" + device.getAddress() + "\n" + context.getString(paired));
    }

    class DeviceHolder extends RecyclerView.ViewHolder {
        final TextView txt_device;

        DeviceHolder(View itemView) {
            super(itemView);
            txt_device = itemView.findViewById(R.id.tv);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than at bind time, so it matches
                    // the list as it is now.
                    int position = getAdapterPosition();
                    listener.onItemClick(devices.get(position), position);
                }
            });
        }
    }
}
