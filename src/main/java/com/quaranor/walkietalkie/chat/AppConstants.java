package com.quaranor.walkietalkie.chat;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Screen transitions and unpairing, shared by the screens.
 */
public class AppConstants {
    public static void overridePendingTransitionEnter(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    public static void overridePendingTransitionExit(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
    }

    /**
     * removeBond is hidden from apps, so it is called by reflection, as createBond is elsewhere.
     */
    public static void UnpairDevice(Context context, BluetoothDevice device) throws Exception {
        device.getClass().getMethod("removeBond").invoke(device);
    }
}
