package com.quaranor.walkietalkie.chat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * State shared by the screens: the device picked on Home, which side of the link this phone is
 * (1 connected out, 0 accepted), and the listen and connect threads with the accepted socket.
 */
public class AppHelper {
    public static boolean scan_ad_show = false;
    public static BluetoothDevice Selected_device;
    public static int Set_Send_Or_Receive;
    public static ListenThread listenThread;
    public static ConnectThread connectThread;
    public static BluetoothSocket listenSocket;
}
