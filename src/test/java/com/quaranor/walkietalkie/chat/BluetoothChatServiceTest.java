/*
 * Robolectric tests of BluetoothChatService that watch its Handler reports and its state. The
 * Handler runs on the main looper and keeps a copy of each message, since a Message is recycled
 * after handleMessage. TestSupport helpers reset the shadow adapter, make the peer device and wait
 * for a condition. acceptPeer reaches the private accept thread by reflection to have the peer
 * connect to its server socket.
 */
package com.quaranor.walkietalkie.chat;

import static com.quaranor.walkietalkie.chat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatServiceTest {
    private final List<Message> reports = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // copyFrom keeps what, arg1 and the data bundle after the looper recycles the original
            // message.
            Message copy = new Message();
            copy.copyFrom(msg);
            reports.add(copy);
        }
    };
    private BluetoothChatService service;
    private BluetoothDevice peer;

    @Before
    public void setUp() {
        BluetoothAdapter adapter = reset();
        peer = device(adapter, "00:11:22:33:44:66", "Peer");
        service = new BluetoothChatService(RuntimeEnvironment.getApplication(), handler);
    }

    private boolean reported(int what) {
        for (Message msg : reports)
            if (msg.what == what)
                return true;
        return false;
    }

    private BluetoothSocket acceptPeer() throws Exception {
        service.start();
        assertEquals(1, service.getState());
        // Uses the insecure accept thread; the shadow of its server socket lets the test make the
        // peer connect in.
        Object acceptThread = ReflectionHelpers.getField(service, "mInsecureAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(peer);
        // Waits because connected runs on the accept thread, not on the test thread.
        waitFor(() -> service.getState() == 3);
        return socket;
    }

    @Test
    public void connectingOutReachesConnectedAndNamesThePeer() throws Exception {
        service.connect(peer, true);
        waitFor(() -> service.getState() == 3);
        waitFor(() -> reported(4));
        for (Message msg : reports)
            if (msg.what == 4)
                assertEquals("Peer", msg.getData().getString("device_name"));
        assertFalse(reported(5));
    }

    @Test
    public void aFailedConnectionReportsFailureAndListensAgain() throws Exception {
        // The test expects this setup to make the service's own connect fail, so code 5 and a
        // return to listening follow.
        peer.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        service.connect(peer, true);
        waitFor(() -> reported(5));
        assertEquals(1, service.getState());
    }

    @Test
    public void aLostLinkReportsFailureButOneEndedByStopDoesNot() throws Exception {
        BluetoothSocket lost = acceptPeer();
        // Closing the feeder ends the input stream, so the reader's read returns -1 and linkEnded
        // reports code 5.
        shadowOf(lost).getInputStreamFeeder().close();
        waitFor(() -> reported(5));
        assertEquals(1, service.getState());

        reports.clear();
        BluetoothSocket stopped = acceptPeer();
        service.stop();
        assertEquals(0, service.getState());
        // After stop() the reader is no longer current, so ending its stream must not produce code
        // 5.
        shadowOf(stopped).getInputStreamFeeder().close();
        // Gives the reader thread time to end, then runs queued main-looper messages so that a
        // late report would be caught.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reported(5));
    }
}
