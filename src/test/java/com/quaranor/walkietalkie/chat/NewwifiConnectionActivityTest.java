/*
 * Exercises NewwifiConnectionActivity, which scans for devices that are not yet bonded, pairs one
 * on tap and listens for an incoming link. Each test makes two shadow devices, Fresh unbonded and
 * Bonded already bonded. Discovery and bond results are fed in as broadcasts after the activity is
 * set up with Bluetooth on.
 */
package com.quaranor.walkietalkie.chat;

import static com.quaranor.walkietalkie.chat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NewwifiConnectionActivityTest {
    private BluetoothAdapter adapter;
    private BluetoothDevice fresh, bonded;

    @Before
    public void setUp() {
        adapter = reset();
        fresh = device(adapter, "00:11:22:33:44:0A", "Fresh");
        bonded = device(adapter, "00:11:22:33:44:0B", "Bonded");
        // Bonded starts out bonded, so discovery must leave it out of the list.
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
    }

    private NewwifiConnectionActivity openWithBluetoothOn() {
        shadowOf(adapter).setEnabled(true);
        return Robolectric.buildActivity(NewwifiConnectionActivity.class).setup().get();
    }

    @Test
    public void discoveryListsFoundDevicesThatAreNotBondedAndRefreshScansAgain() {
        NewwifiConnectionActivity screen = openWithBluetoothOn();
        assertTrue(adapter.isDiscovering());
        ListView list = screen.findViewById(R.id.new_device_list);

        broadcast(found(fresh));
        broadcast(found(bonded));

        // Of the two found devices only Fresh is listed, as its name, a space, a newline and its
        // address.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Fresh \n00:11:22:33:44:0A",
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // Refresh empties the list of rows found so far.
        screen.findViewById(R.id.img_refresh).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void tappingARowPairsAndAFinishedBondScansAgain() {
        NewwifiConnectionActivity screen = openWithBluetoothOn();
        broadcast(found(fresh));
        // With createBond made to succeed and setup's pending requests drained by the loop below,
        // the tap bonds Fresh directly.
        shadowOf(fresh).setCreatedBond(true);
        while (shadowOf(screen).getNextStartedActivityForResult() != null) ;

        ((ListView) screen.findViewById(R.id.new_device_list)).performItemClick(null, 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, fresh.getBondState());

        // A finished bond clears the list and asks again for the device to be made discoverable.
        broadcast(bondChanged(fresh, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING));
        assertEquals(0, ((ListView) screen.findViewById(R.id.new_device_list)).getAdapter().getCount());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void anIncomingLinkOpensTalking() throws Exception {
        // Home is built first, and the TalkingActivity start is looked for on it rather than on
        // this screen.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NewwifiConnectionActivity screen = Robolectric.buildActivity(NewwifiConnectionActivity.class).setup().get();
        shadowOf(adapter).setEnabled(true);
        // Bluetooth is switched on after setup but before the discoverable request is answered,
        // after which a listening server socket is awaited.
        answer(screen, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> AppHelper.listenThread.temp != null);

        shadowOf(AppHelper.listenThread.temp).deviceConnected(fresh);

        waitFor(() -> started(home, TalkingActivity.class.getName()) != null);
    }

    @Test
    public void backClosesTheScreenWithoutACrash() {
        // Runs the back path once with Bluetooth off and once with it on, then tears the activity
        // down fully, so a crash in stop or destroy on either path fails the test.
        for (boolean on : new boolean[] {false, true}) {
            shadowOf(adapter).setEnabled(on);
            ActivityController<NewwifiConnectionActivity> controller =
                    Robolectric.buildActivity(NewwifiConnectionActivity.class).setup();
            controller.get().onBackPressed();
            assertTrue(controller.get().isFinishing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void withoutBluetoothTheErrorShowsAndTheScreenCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs, since the screen is already finishing once create returns without
        // Bluetooth; destroy then ends it.
        ActivityController<NewwifiConnectionActivity> controller =
                Robolectric.buildActivity(NewwifiConnectionActivity.class).create();
        assertEquals("NO BLUETOOTH DEVICE FOUND!", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
