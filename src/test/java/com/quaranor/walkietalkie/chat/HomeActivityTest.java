/*
 * Drives HomeActivity under Robolectric against a shadow Bluetooth adapter holding two devices,
 * Alpha and Beta, rebuilt before each test through the shared reset helper. Tests set the adapter
 * state and bonded devices first, then build the activity and answer its enable or discoverable
 * request, since the paired list only fills after that answer. Link outcomes are read from the
 * static AppHelper fields: Set_Send_Or_Receive ends as 0 on the listening side, 1 on the
 * connecting side and -1 when a connection fails.
 */
package com.quaranor.walkietalkie.chat;

import static com.quaranor.walkietalkie.chat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private BluetoothAdapter adapter;
    private BluetoothDevice alpha, beta;

    @Before
    public void setUp() {
        adapter = reset();
        alpha = device(adapter, "00:11:22:33:44:01", "Alpha");
        beta = device(adapter, "00:11:22:33:44:02", "Beta");
    }

    /**
     * The activity is set up while the adapter is still off and only enabled afterwards, so setup
     * sees Bluetooth disabled but the later request answers find it on.
     */
    private HomeActivity openWithBluetoothOff() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(adapter).setEnabled(true);
        return home;
    }

    /**
     * Asks the list's adapter for a fresh row view, passing no recycled view, and reads its text;
     * rows must be TextViews for the cast to hold.
     */
    private String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void bondedDevicesAreListedOnceTheRequestReturns() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(alpha, beta)));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.paired_device_list);
        // Nothing is listed right after setup, even with two bonded devices and Bluetooth on; the
        // rows come only from the discoverable answer.
        assertEquals(0, list.getAdapter().getCount());

        answer(home, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_OK);

        assertEquals(2, list.getAdapter().getCount());
        // Each row is the name, a space, a newline and the address, in the order the LinkedHashSet
        // was filled.
        assertEquals("Alpha \n00:11:22:33:44:01", row(list, 0));
        assertEquals("Beta \n00:11:22:33:44:02", row(list, 1));
    }

    @Test
    public void noBondedDeviceListsNoRow() {
        HomeActivity home = openWithBluetoothOff();
        answer(home, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK);
        assertEquals(0, ((ListView) home.findViewById(R.id.paired_device_list)).getAdapter().getCount());
    }

    @Test
    public void anIncomingLinkOpensTalkingAsTheListeningSide() throws Exception {
        HomeActivity home = openWithBluetoothOff();
        answer(home, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_OK);
        // Advances the main looper two seconds so delayed posted work can run before waiting for
        // the listening server socket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> AppHelper.listenThread.temp != null);
        // With no peer connected yet, closeConnect is expected to report false.
        assertFalse(AppHelper.listenThread.closeConnect());

        // A simulated peer connects to that server socket, and the socket it yields must become
        // AppHelper.listenSocket.
        BluetoothSocket accepted = shadowOf(AppHelper.listenThread.temp).deviceConnected(alpha);

        waitFor(() -> started(home, TalkingActivity.class.getName()) != null);
        assertSame(accepted, AppHelper.listenSocket);
        assertEquals(0, AppHelper.Set_Send_Or_Receive);
    }

    @Test
    public void tappingARowConnectsToItsDeviceAndOpensTalking() {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(alpha, beta)));
        HomeActivity home = openWithBluetoothOff();
        answer(home, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_OK);
        ListView list = home.findViewById(R.id.paired_device_list);
        assertFalse(AppHelper.connectThread.closeConnect());

        // Position 1 and id 1 select the second row, Beta.
        list.performItemClick(null, 1, 1);

        assertEquals(beta, AppHelper.Selected_device);
        assertTrue(AppHelper.connectThread.getSocket().isConnected());
        assertEquals(1, AppHelper.Set_Send_Or_Receive);
        assertNotNull(started(home, TalkingActivity.class.getName()));
        // closeConnect reports true once it has a connected socket to close, and that socket is
        // left disconnected.
        assertTrue(AppHelper.connectThread.closeConnect());
        assertFalse(AppHelper.connectThread.getSocket().isConnected());
    }

    @Test
    public void aFailedConnectionStaysOnHome() throws Exception {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(alpha)));
        HomeActivity home = openWithBluetoothOff();
        answer(home, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_OK);
        // The test expects the tap on Alpha to fail after this socket to Alpha has been closed,
        // leaving the screen open with Set_Send_Or_Receive at -1.
        alpha.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();

        ((ListView) home.findViewById(R.id.paired_device_list)).performItemClick(null, 0, 0);

        assertEquals(-1, AppHelper.Set_Send_Or_Receive);
        assertNull(started(home, TalkingActivity.class.getName()));
        assertFalse(home.isFinishing());
    }

    @Test
    public void refreshAsksToEnableWhenOffAndDiscoverableWhenOn() {
        // The empty loop below drains the requests started during setup, so the next one read is
        // the refresh's own.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
        home.findViewById(R.id.img_refresh).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        home.findViewById(R.id.img_refresh).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void addNewDeviceOpensNewConnectionAndBackClosesHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.add_title_new_view).performClick();
        assertNotNull(started(home, NewwifiConnectionActivity.class.getName()));

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutBluetoothTheErrorShowsAndTheScreenCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs, as the toast and finishing are checked straight after it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertEquals("NO BLUETOOTH DEVICE FOUND!", ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
    }
}
