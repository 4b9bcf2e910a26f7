/*
 * Exercises TalkingActivity with a voice socket accepted from a fresh server socket and stored in
 * AppHelper before the activity is built. The text chat runs over a second link, reached by
 * reflection into the activity's BluetoothChatService and its secure accept thread. Outgoing bytes
 * are read from each socket's shadow sink and incoming bytes are written to its feeder. Audio the
 * activity plays is captured through a ShadowAudioTrack listener. Background threads do the work,
 * so the tests wait on conditions with waitFor.
 */
package com.quaranor.walkietalkie.chat;

import static com.quaranor.walkietalkie.chat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.UUID;

/** The listening side of a link: the voice socket is the one ListenThread accepted. */
@RunWith(RobolectricTestRunner.class)
public class TalkingActivityTest {
    private BluetoothDevice peer;
    private BluetoothSocket voice;
    private ActivityController<TalkingActivity> controller;
    private TalkingActivity screen;
    /**
     * Collects every byte the activity writes to any AudioTrack during a test.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> played.write(data, 0, data.length);

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = reset();
        shadowOf(adapter).setEnabled(true);
        peer = device(adapter, "00:11:22:33:44:55", "Peer");
        BluetoothServerSocket server = adapter.listenUsingRfcommWithServiceRecord("BTService", UUID.randomUUID());
        shadowOf(server).deviceConnected(peer);
        voice = server.accept();
        // The AppHelper fields must be set before the activity is built, with 0 marking the
        // listening side.
        AppHelper.listenThread = new ListenThread();
        AppHelper.listenSocket = voice;
        AppHelper.Set_Send_Or_Receive = 0;
        // Registered before the activity starts, so no playback is missed.
        ShadowAudioTrack.addAudioDataListener(player);
        controller = Robolectric.buildActivity(TalkingActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // The listener list is static, so the listener is removed to keep it from capturing audio
        // in later tests.
        ShadowAudioTrack.removeAudioDataListener(player);
    }

    private BluetoothChatService chat() {
        return ReflectionHelpers.getField(screen, "mChatService");
    }

    /** The peer connects to the chat service's secure server socket. */
    private BluetoothSocket connectChat() throws Exception {
        Object acceptThread = ReflectionHelpers.getField(chat(), "mSecureAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mmServerSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(peer);
        TextView header = screen.findViewById(R.id.txt_name);
        // The header reading Connected to Peer marks the chat link as up, and the chat service
        // then reports state 3.
        waitFor(() -> "Connected to Peer".contentEquals(header.getText()));
        assertEquals(3, chat().getState());
        return socket;
    }

    private void send(String text) {
        ((EditText) screen.findViewById(R.id.messageEditText)).setText(text);
        screen.findViewById(R.id.sendMessageButton).performClick();
    }

    /**
     * A single read may return fewer bytes than asked for, so it loops until count bytes have
     * arrived; for hello, count is 5.
     */
    private static String read(InputStream in, int count) throws Exception {
        byte[] bytes = new byte[count];
        for (int n = 0; n < count; )
            n += in.read(bytes, n, count - n);
        return new String(bytes);
    }

    private View row(int position) {
        ListView list = screen.findViewById(R.id.msgListView);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void textChatSendsAndShowsMessagesBothWays() throws Exception {
        // Before any peer joins, the chat service reports state 1.
        assertEquals(1, chat().getState());
        BluetoothSocket link = connectChat();

        send("hello");
        // Sending writes the five bytes of hello on the chat link, clears the input and adds a row
        // aligned to the end.
        assertEquals("hello", read(shadowOf(link).getOutputStreamSink(), 5));
        waitFor(() -> TalkingActivity.chatlist.size() == 1);
        assertEquals("", ((EditText) screen.findViewById(R.id.messageEditText)).getText().toString());
        assertEquals("hello", ((TextView) row(0)).getText().toString());
        assertEquals(Gravity.END, ((TextView) row(0)).getGravity() & Gravity.END);

        // Bytes fed into the link arrive as a received message, shown aligned to the start.
        shadowOf(link).getInputStreamFeeder().write("hi there".getBytes());
        waitFor(() -> TalkingActivity.chatlist.size() == 2);
        assertEquals("hi there", ((TextView) row(1)).getText().toString());
        assertTrue(TalkingActivity.chatlist.get(1).isReceived);
        assertEquals(Gravity.START, ((TextView) row(1)).getGravity() & Gravity.START);

        // An empty message writes nothing and adds no row.
        send("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(link).getOutputStreamSink().available());
        assertEquals(2, TalkingActivity.chatlist.size());
    }

    @Test
    public void sendingWithoutAChatLinkShowsNotConnected() {
        send("hello");
        assertEquals(screen.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        // Without a chat link, the message is refused with a toast and never listed.
        assertTrue(TalkingActivity.chatlist.isEmpty());
    }

    @Test
    public void holdingTheButtonSendsTheMicrophoneAndReleasingItPlaysThePeer() throws Exception {
        View talk = screen.findViewById(R.id.audioBtn);
        assertEquals(View.VISIBLE, talk.getVisibility());
        long now = SystemClock.uptimeMillis();

        // Pressing the talk button starts streaming microphone data over the voice socket, so its
        // sink fills.
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        InputStream sent = shadowOf(voice).getOutputStreamSink();
        waitFor(() -> available(sent) > 0);

        // Releasing the button switches to playback: the four bytes fed in reach the audio track
        // unchanged.
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(voice).getInputStreamFeeder().write(new byte[] {1, 2, 3, 4});
        waitFor(() -> played.size() == 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, played.toByteArray());
    }

    /**
     * Stream errors count as zero, so the wait condition simply stays false instead of throwing.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Back must open a prompt headed Disconnecting; the helper asserts this and returns the
     * dialog.
     */
    private Dialog backDialog() {
        screen.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Disconnecting", ((TextView) dialog.findViewById(R.id.dialog_conform_txt_header)).getText().toString());
        return dialog;
    }

    @Test
    public void backAsksAndDisconnectEndsTheLinkWhileCancelKeepsIt() throws Exception {
        connectChat();
        // Cancelling keeps both links: the voice socket stays connected and the chat state stays
        // 3.
        backDialog().findViewById(R.id.dialog_conform_btn_no).performClick();
        assertTrue(voice.isConnected());
        assertEquals(3, chat().getState());

        Dialog ask = backDialog();
        // Confirming closes the voice socket, drops the chat state to 0 and opens a second dialog
        // that names the peer.
        ask.findViewById(R.id.dialog_conform_btn_yes).performClick();
        assertFalse(ask.isShowing());
        assertFalse(voice.isConnected());
        assertEquals(0, chat().getState());
        Dialog disconnecting = ShadowDialog.getLatestDialog();
        assertTrue(disconnecting.isShowing());
        assertEquals("Disconnecting to Peer",
                ((TextView) disconnecting.findViewById(R.id.dialog_conform_txt_message)).getText().toString());

        // With the link gone, pressing and releasing the talk button must write nothing to the
        // voice socket.
        disconnecting.onBackPressed();
        View talk = screen.findViewById(R.id.audioBtn);
        long now = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(0, shadowOf(voice).getOutputStreamSink().available());

        // Ten seconds of main-looper time later, the dialog is gone and the screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(disconnecting.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingTheScreenEndsTheChatLink() throws Exception {
        BluetoothSocket link = connectChat();
        // Destroying the activity takes the chat service to state 0 and closes the chat socket.
        controller.pause().stop().destroy();
        assertEquals(0, chat().getState());
        assertFalse(link.isConnected());
    }

    @Test
    public void aLostChatLinkAsksToDisconnect() throws Exception {
        BluetoothSocket link = connectChat();
        // Closing the feeder ends the peer's stream, which the screen treats as a lost link and
        // answers with the Disconnecting prompt.
        shadowOf(link).getInputStreamFeeder().close();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Disconnecting", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_conform_txt_header)).getText().toString());
    }
}
