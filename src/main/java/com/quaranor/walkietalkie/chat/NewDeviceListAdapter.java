package com.quaranor.walkietalkie.chat;

import android.content.Context;

/**
 * The list of unbonded devices found by discovery; it shows its list as PairedDeviceListAdapter does.
 */
public class NewDeviceListAdapter extends PairedDeviceListAdapter {
    public NewDeviceListAdapter(Context context) {
        super(context);
    }
}
