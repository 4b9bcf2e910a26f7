/*
 * Keeps at most one text chat link to a peer, running each blocking Bluetooth step on its own
 * thread. start() opens two accept threads and connect() opens a connecting thread; whichever
 * socket links first goes to connected(), which cancels the others and starts a reader thread.
 * Every change of the shared mState goes through setState under the service's lock, and setState
 * also posts code 1 to the Handler. A link thread that fails calls linkEnded, which reports code 5
 * and calls start() again only if that thread is still the current one.
 */
package com.quaranor.walkietalkie.chat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The text chat link, beside the voice link. It listens on its own UUIDs (one secure, one not),
 * connects out, and keeps one connection, reporting to the Handler with the codes TalkingActivity
 * reads: 1 state change (arg1 the state), 2 bytes written, 3 bytes read, 4 the peer's name, 5 a
 * link that failed or was lost. States: 0 none, 1 listening, 2 connecting, 3 connected.
 */
public class BluetoothChatService {
    private static final String NAME = "WalkieTalkieChat";
    private static final UUID SECURE_UUID = UUID.fromString("3c5e8a41-6f2d-4b7e-9a10-5d2f7c8b9e01");
    private static final UUID INSECURE_UUID = UUID.fromString("3c5e8a41-6f2d-4b7e-9a10-5d2f7c8b9e02");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mSecureAcceptThread;
    private AcceptThread mInsecureAcceptThread;
    private ConnectingThread mConnectingThread;
    private ConnectedThread mConnectedThread;
    /**
     * Read and written only under the service's monitor; the accept and connecting threads also
     * check it under that lock before they call connected.
     */
    private int mState = 0;

    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * Posts the new state as arg1 of a code 1 message, so the Handler hears the changes in the
     * order the calls took the lock.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any link in progress and listens for an incoming chat connection.
     */
    public synchronized void start() {
        // cancelLinks closes the socket of any connecting or connected thread and nulls its field,
        // so when that thread ends, linkEnded finds it is no longer current and stays silent.
        // Accept threads that are already running are kept, which is why each one is made only
        // when its field is null.
        cancelLinks();
        if (mSecureAcceptThread == null) {
            mSecureAcceptThread = new AcceptThread(true);
            mSecureAcceptThread.start();
        }
        if (mInsecureAcceptThread == null) {
            mInsecureAcceptThread = new AcceptThread(false);
            mInsecureAcceptThread.start();
        }
        // State 1 is set even if an accept thread could not open its server socket; such a
        // thread's run loop ends at once.
        setState(1);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // The accept threads keep running while this connects, so an incoming link can still win,
        // because AcceptThread takes a socket in state 2 too.
        cancelLinks();
        mConnectingThread = new ConnectingThread(device, secure);
        mConnectingThread.start();
        setState(2);
    }

    /**
     * Runs with the lock already held, either by the accepting thread or by ConnectingThread
     * inside its synchronized block.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelLinks();
        // Closes both server sockets, including the one whose accept thread may be calling this;
        // that thread returns right after, and the other thread's accept() throws and ends its
        // loop.
        cancelAccepts();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // Code 4 carries the peer's name under the key device_name and is posted before the state
        // becomes 3.
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(3);
    }

    /**
     * Ends every thread of the service; the links it closes report no failure.
     */
    public synchronized void stop() {
        // Link fields are nulled before their threads end, so those threads are not current in
        // linkEnded and report no code 5.
        cancelLinks();
        cancelAccepts();
        setState(0);
    }

    /**
     * The current ConnectedThread is taken under the lock but the write happens outside it, so a
     * slow socket write never blocks state changes. Bytes given while the state is not 3 are
     * dropped without notice.
     */
    public void write(byte[] out) {
        ConnectedThread connectedThread;
        synchronized (this) {
            if (mState != 3)
                return;
            connectedThread = mConnectedThread;
        }
        // If stop() runs between the lock and this call, the write goes to a closed socket and
        // only logs.
        connectedThread.write(out);
    }

    private void cancelLinks() {
        if (mConnectingThread != null) {
            mConnectingThread.cancel();
            mConnectingThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void cancelAccepts() {
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        if (mInsecureAcceptThread != null) {
            mInsecureAcceptThread.cancel();
            mInsecureAcceptThread = null;
        }
    }

    /**
     * Reports a failed or lost link, then listens again. A link that stop(), start() or connect()
     * cancelled is no longer the current one and reports nothing.
     */
    private synchronized void linkEnded(Thread link) {
        // Identity check: a thread that cancelLinks replaced or nulled fails both comparisons. For
        // example, after stop() nulls mConnectedThread, the old reader's read throws, and
        // linkEnded compares it against null and returns.
        if (link != mConnectingThread && link != mConnectedThread)
            return;
        mHandler.obtainMessage(5).sendToTarget();
        // Reenters the same monitor; connected may have cancelled the accept threads, so fresh
        // ones are made here.
        start();
    }

    /**
     * Null is allowed because a socket or server socket whose creation threw stays null.
     */
    private static void close(Closeable socket) {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Log.d("CHAT", "Failed at socket close");
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        AcceptThread(boolean secure) {
            try {
                // A peer reaches each listener only through the matching UUID, so the secure flag
                // given to connect on the other side decides which one answers.
                mmServerSocket = secure
                        ? mAdapter.listenUsingRfcommWithServiceRecord(NAME, SECURE_UUID)
                        : mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, INSECURE_UUID);
            } catch (IOException e) {
                Log.d("CHAT", "Error at listen using RFCOMM");
            }
        }

        public void run() {
            // A null server socket, left by a failed listen, ends the thread at once.
            while (mmServerSocket != null) {
                BluetoothSocket socket;
                try {
                    // Blocks until a peer connects or cancel closes the server socket; the
                    // resulting IOException ends the thread.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    return;
                }
                synchronized (BluetoothChatService.this) {
                    // Both listening and connecting count as waiting, so an incoming link can
                    // replace an outgoing attempt that is still in progress.
                    if (mState == 1 || mState == 2) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                    // Not waiting for a link, or already linked: refuse this one.
                    close(socket);
                }
            }
        }

        void cancel() {
            close(mmServerSocket);
        }
    }

    private class ConnectingThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectingThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            try {
                mmSocket = secure
                        ? device.createRfcommSocketToServiceRecord(SECURE_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(INSECURE_UUID);
            } catch (IOException e) {
                Log.d("CHAT", "Error at create RFCOMM socket");
            }
        }

        public void run() {
            try {
                // Discovery is cancelled first because a running scan slows an RFCOMM connect.
                mAdapter.cancelDiscovery();
                // If creating the socket threw, mmSocket is null; the broad catch also takes the
                // resulting exception, so that path ends in linkEnded as well.
                mmSocket.connect();
            } catch (Exception e) {
                close(mmSocket);
                linkEnded(this);
                return;
            }
            synchronized (BluetoothChatService.this) {
                // cancelLinks may have replaced this thread while connect() blocked; then the new
                // socket is closed and nothing is reported.
                if (mConnectingThread != this) {
                    close(mmSocket);
                    return;
                }
                // Cleared before connected, so the cancelLinks inside connected does not close the
                // socket that just connected.
                mConnectingThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.d("CHAT", "Error at socket streams");
            }
        }

        public void run() {
            // Each read of up to 1024 bytes becomes one code 3 message holding a copy of exactly
            // the bytes read, so the buffer can be reused. For example, a 5-byte line arrives as
            // arg1 5 with a 5-byte array. A read may split or join what the peer sent.
            byte[] buffer = new byte[1024];
            try {
                int bytes;
                // read returns -1 at end of stream, which ends the loop just as an IOException
                // does; both paths reach linkEnded.
                while ((bytes = mmInStream.read(buffer)) >= 0) {
                    mHandler.obtainMessage(3, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Log.d("CHAT", "Error at socket read");
            }
            linkEnded(this);
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                // Code 2 carries the caller's buffer itself, not a copy, so the caller must leave
                // it unchanged after write.
                mHandler.obtainMessage(2, buffer.length, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.d("CHAT", "Error at socket write");
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }
}
