/*
 * Waits in the background for one incoming Bluetooth RFCOMM connection and hands it to
 * HomeActivity. acceptConnect stores the adapter and UUID, then starts an AsyncTask whose
 * doInBackground opens a server socket and blocks in accept. It retries after accept failures
 * until a client connects or running is cleared. The accepted socket is kept in the shared
 * AppHelper.listenSocket, which getSocket and closeConnect read. onPostExecute closes the server
 * socket and calls HomeActivity.SetResponse, which needs HomeActivity to have been created first.
 */
package com.quaranor.walkietalkie.chat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class ListenThread
{
    BluetoothServerSocket temp;
    BluetoothAdapter madapter;
    UUID mUUID;
    private byte[] buffer = null;
    /**
     * Replaced on each acceptConnect call, so CancelFindDevice acts only on the latest task.
     */
    OperationFind op;
    public void acceptConnect(BluetoothAdapter btAdapter, UUID uuid)
    {
        this.temp = null;
        this.mUUID = uuid;
        this.madapter = btAdapter;
        this.op = new OperationFind();

        // execute must run on the main thread; HomeActivity calls this from a main-thread Handler.
        this.op.execute(new String[] { "" });
    }

    public boolean closeConnect()
    {
        try
        {
            // No client was accepted, so there is nothing to close.
            if (AppHelper.listenSocket == null)
                return false;
            AppHelper.listenSocket.close();
            return true;
        }
        catch (IOException e)
        {
            Log.d("LISTEN", "Failed at socket close");
        }
        return false;
    }

    public BluetoothSocket getSocket()
    {
        return AppHelper.listenSocket;
    }

    /**
     * Calling onCancelled directly only clears running. A blocked accept keeps waiting, and the
     * loop stops at its next check.
     */
    public void CancelFindDevice() {
        if (op.running)
            op.onCancelled();
    }

    private class OperationFind extends AsyncTask<String, Void, String>
    {
        boolean responce = false;
        /**
         * volatile because the main thread writes it while the background loop reads it.
         */
        private volatile boolean running = true;
        OperationFind() {
        }

        protected void onPreExecute()
        {
        }

        protected String doInBackground(String[] params) {
            while (running) {
                try {
                    ListenThread.this.temp = ListenThread.this.madapter.listenUsingRfcommWithServiceRecord("BTService", ListenThread.this.mUUID);
                }
                catch (IOException e)
                {
                    Log.d("LISTEN", "Error at listen using RFCOMM");
                }
                try
                {
                    // temp is null when listenUsingRfcommWithServiceRecord threw. The task then
                    // ends with listenSocket null, so SetResponse receives false.
                    if (ListenThread.this.temp == null){
                        AppHelper.listenSocket = null;
                        return null;
                    }
                    // Blocks until a client connects or the server socket fails. On IOException,
                    // the failed server socket is closed, listenSocket is cleared so that an
                    // earlier link is not taken for this one, and the loop listens again.
                    AppHelper.listenSocket = ListenThread.this.temp.accept();
                }
                catch (IOException e)
                {
                    Log.d("LISTEN", "Error at accept connection");
                    AppHelper.listenSocket = null;
                    try {
                        ListenThread.this.temp.close();
                    } catch (IOException closeError) {
                        Log.d("LISTEN", "Error at socket close");
                    }
                }
                if (AppHelper.listenSocket != null) {
                    break;
                }
            }

            return null;
        }

        protected void onProgressUpdate(Void[] values) {

        }
        protected void onPostExecute(String result)
        {
            // After a successful accept, only this one client is taken, so the server socket is
            // closed while the accepted socket stays open.
            if (AppHelper.listenSocket != null) {
                try {
                    if (ListenThread.this.temp != null) {
                        ListenThread.this.temp.close();
                    }
                }
                catch (IOException e)
                {
                    responce = false;
                    Log.d("LISTEN", "Error at socket close");
                }
                responce = true;
            }
            else
                responce = false;
            // onPostExecute runs on the main thread, so SetResponse can start an activity from
            // here.
            HomeActivity.SetResponse(responce);
        }

        protected void onCancelled() {
            running = false;
        }
    }
}
