/*
 * Helpers shared by the Robolectric screen tests. reset clears static app state that would
 * otherwise carry over between tests in one JVM, and device builds named fake Bluetooth devices.
 * The other helpers drive the app: they run the main looper while polling, send bond and discovery
 * broadcasts, and consume the shadow activity's queues of started activities and result requests.
 * Call reset before building an activity so each test starts from the same static state.
 */
package com.quaranor.walkietalkie.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** Shared steps of the screen tests. */
final class TestSupport {
    private TestSupport() {
    }

    /** Clears what one test leaves in the app's static state. */
    static BluetoothAdapter reset() {
        AppHelper.listenThread = null;
        AppHelper.connectThread = null;
        AppHelper.listenSocket = null;
        AppHelper.Selected_device = null;
        AppHelper.Set_Send_Or_Receive = -1;
        eu_consent_Helper.is_ad_closed = true;
        return BluetoothAdapter.getDefaultAdapter();
    }

    static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name is set through the Robolectric shadow, since no real remote device exists to
        // report one.
        shadowOf(device).setName(name);
        return device;
    }

    /** Runs the main looper, and waits for background threads, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any idling, so one that already holds returns at once.
        boolean held = condition.getAsBoolean();
        // At most 500 rounds of a 10 ms sleep, so a condition that never holds fails after roughly
        // five seconds plus idling time.
        for (int i = 0; i < 500 && !held; i++) {
            // Idling runs tasks posted to the main looper, such as handler posts from background
            // threads; the sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            held = condition.getAsBoolean();
        }
        assertTrue(held);
    }

    /** The next activity started from the activity for the given action or class, skipping others. */
    static Intent started(Activity activity, String actionOrClass) {
        Intent intent;
        // Each call removes the intent from the shadow's queue, so skipped intents are gone for
        // later calls.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (actionOrClass.equals(intent.getAction())
                    || (intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())))
                return intent;
        }
        return null;
    }

    /** Answers the activity's pending request for the given action. */
    static void answer(Activity activity, String action, int resultCode) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(request.intent.getAction())) {
                // Delivers resultCode to the activity's result handling, with null as the data
                // intent.
                shadowOf(activity).receiveResult(request.intent, resultCode, null);
                return;
            }
        }
        throw new AssertionError("no request for " + action);
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling after sending lets receivers on the main looper handle the intent before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent bondChanged(BluetoothDevice device, int state, int previous) {
        // Carries the same extras as the platform's bond-state broadcast: the device, the new
        // state and the previous one.
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
    }

    static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }
}
