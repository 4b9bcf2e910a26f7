package com.quaranor.walkietalkie.chat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Client side of the link, the twin of ListenThread. connect blocks until the RFCOMM socket is
 * connected or has failed.
 */
public class ConnectThread
{
    private BluetoothSocket socket;

    public boolean connect(BluetoothDevice device, UUID uuid)
    {
        try
        {
            this.socket = device.createRfcommSocketToServiceRecord(uuid);
            this.socket.connect();
            return true;
        }
        catch (IOException e)
        {
            Log.d("CONNECT", "Failed at socket connect");
        }
        return false;
    }

    public boolean closeConnect()
    {
        try
        {
            // connect was never called, or could not create the socket.
            if (this.socket == null)
                return false;
            this.socket.close();
            return true;
        }
        catch (IOException e)
        {
            Log.d("CONNECT", "Failed at socket close");
        }
        return false;
    }

    public BluetoothSocket getSocket()
    {
        return this.socket;
    }
}
