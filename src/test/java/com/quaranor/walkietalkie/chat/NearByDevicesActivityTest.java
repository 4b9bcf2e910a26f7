/*
 * Exercises NearByDevicesActivity, which scans for nearby devices, lists each one once in a
 * RecyclerView and pairs or unpairs a device on tap. Each test resets shared state, creates one
 * shadow device, sets the adapter on or off and builds the activity. Discovery results, state
 * changes and bond changes are then fed in as broadcasts. Dialogs and toasts are read back as the
 * latest ones Robolectric recorded, and ad and consent behaviour is switched by booleans stored in
 * FastSave before the activity is built.
 */
package com.quaranor.walkietalkie.chat;

import static com.quaranor.walkietalkie.chat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearByDevicesActivityTest {
    private BluetoothAdapter adapter;
    private BluetoothDevice nearby;

    @Before
    public void setUp() {
        adapter = reset();
        nearby = device(adapter, "00:11:22:33:44:77", "Nearby");
    }

    /**
     * The adapter state must be set before setup, since the screen either scans or asks for
     * Bluetooth as soon as it opens.
     */
    private NearByDevicesActivity open(boolean bluetoothOn) {
        shadowOf(adapter).setEnabled(bluetoothOn);
        return Robolectric.buildActivity(NearByDevicesActivity.class).setup().get();
    }

    /**
     * RecyclerView only creates view holders during layout, so the list is measured and laid out
     * at a fixed 480 by 800 first; without that, the holder lookup finds nothing.
     */
    private static View row(NearByDevicesActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.nearby_rv_devices);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void openingWithBluetoothOnListsEachFoundDeviceOnce() {
        NearByDevicesActivity screen = open(true);
        // Discovery starts as soon as the screen opens with Bluetooth on.
        assertTrue(adapter.isDiscovering());

        broadcast(found(nearby));
        // The same device is reported twice to check that it is still listed once.
        broadcast(found(nearby));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.nearby_rv_devices)).getAdapter().getItemCount());
        // A row reads name, address and bond status on three lines.
        assertEquals("Nearby\n00:11:22:33:44:77\nNot paired", ((TextView) row(screen, 0)).getText().toString());
        // After discovery finishes, the scanning indicator hides, and with one device found the
        // empty label stays hidden too.
        assertEquals(View.GONE, screen.findViewById(R.id.nearby_rel_scan).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.nearby_lbl_no_devices).getVisibility());
    }

    @Test
    public void aScanThatFindsNothingSaysSo() {
        NearByDevicesActivity screen = open(true);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nearby_lbl_no_devices).getVisibility());
    }

    @Test
    public void openingWithBluetoothOffAsksToEnableThenScans() {
        NearByDevicesActivity screen = open(false);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        // Only the state change to STATE_ON starts the scan, and the empty label stays hidden.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(adapter.isDiscovering());
        assertEquals(View.GONE, screen.findViewById(R.id.nearby_lbl_no_devices).getVisibility());
    }

    @Test
    public void refreshTogglesTheScan() {
        NearByDevicesActivity screen = open(true);
        broadcast(found(nearby));

        // The first refresh, made while scanning, stops discovery and empties the list; the second
        // one starts it again.
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        assertFalse(adapter.isDiscovering());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.nearby_rv_devices)).getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        assertTrue(adapter.isDiscovering());
    }

    /**
     * Counts the receivers registered on the application, so the pairing receiver can be seen
     * coming and going.
     */
    private static int receivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
    }

    @Test
    public void tappingAnUnpairedDevicePairsIt() {
        NearByDevicesActivity screen = open(true);
        broadcast(found(nearby));
        // Makes the shadow's createBond succeed, so the tap moves the device to bonded at once.
        shadowOf(nearby).setCreatedBond(true);
        int receivers = receivers();

        row(screen, 0).performClick();
        // A tap registers exactly one extra receiver for the bond result, shows a loading dialog
        // and toasts that pairing is in progress.
        assertEquals(receivers + 1, receivers());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Pairing Device is in progress...", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothDevice.BOND_BONDED, nearby.getBondState());

        // A bond change from bonding to bonded ends the pairing with a success toast, dismisses
        // the loading dialog and brings the receiver count back to where it was.
        broadcast(bondChanged(nearby, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING));
        assertEquals("Device paired successfully!", ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isShowing());
        assertEquals(receivers, receivers());
    }

    @Test
    public void aPairingThatDoesNotStartShowsTheError() {
        NearByDevicesActivity screen = open(true);
        broadcast(found(nearby));

        // Without setCreatedBond, the test expects the pairing not to start and the error toast to
        // name the device.
        row(screen, 0).performClick();
        assertEquals("Error while pairing with device Nearby!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAPairedDeviceAsksAndUnpairsIt() {
        NearByDevicesActivity screen = open(true);
        shadowOf(nearby).setCreatedBond(true);
        // Bonds the device before it is found, so its row already reads Paired.
        nearby.createBond();
        broadcast(found(nearby));
        assertTrue(((TextView) row(screen, 0)).getText().toString().endsWith("\nPaired"));

        row(screen, 0).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Unpair Device", text(ask, R.id.dialog_conform_txt_header));
        // Declining the unpair prompt closes it and keeps the bond; confirming it on the second
        // tap removes the bond and relabels the row.
        ask.findViewById(R.id.dialog_conform_btn_no).performClick();
        assertFalse(ask.isShowing());
        assertEquals(BluetoothDevice.BOND_BONDED, nearby.getBondState());

        row(screen, 0).performClick();
        ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_conform_btn_yes).performClick();
        assertFalse(ask.isShowing());
        assertEquals(BluetoothDevice.BOND_NONE, nearby.getBondState());
        assertTrue(((TextView) row(screen, 0)).getText().toString().endsWith("\nNot paired"));
    }

    @Test
    public void backAndTheToolbarArrowCloseWithTheExitTransition() {
        NearByDevicesActivity screen = open(true);
        // Opening uses the slide-in-right enter animation, and both back paths must finish with
        // slide-out-right.
        assertEquals(R.anim.slide_in_right, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.slide_out_right, shadowOf(screen).getPendingTransitionExitAnimationResourceId());

        screen = open(true);
        screen.findViewById(R.id.tool_rel_back).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.slide_out_right, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void adsStayHiddenUntilThePlayStoreFlagIsStored() {
        // Without the stored GOOGLE_PLAY_STORE_USERS_ONLY flag, the ad container stays hidden.
        assertEquals(View.GONE, open(true).findViewById(R.id.ad_layout).getVisibility());

        FastSave.getInstance().saveBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        ActivityController<NearByDevicesActivity> controller = Robolectric.buildActivity(NearByDevicesActivity.class).setup();
        NearByDevicesActivity screen = controller.get();
        ViewGroup ads = screen.findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // A pause and resume must not add a second ad view to the container.
        controller.pause().resume();
        assertEquals(1, ads.getChildCount());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backShowsALoadedInterstitialAndClosesWhenItIsDismissed() {
        FastSave.getInstance().saveBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", true);
        // The host starts the manifest's provider, which tracks that the app is in the foreground.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        NearByDevicesActivity screen = open(true);
        // One-element arrays let the anonymous ad subclass record the callback and the show call
        // where the test can read them.
        FullScreenContentCallback[] callback = new FullScreenContentCallback[1];
        boolean[] shown = new boolean[1];
        // The stub keeps whatever callback the activity sets and marks that show was called,
        // without displaying anything.
        screen.ad_mob_interstitial = new InterstitialAd() {
            public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
                callback[0] = fullScreenContentCallback;
            }

            public void show(Activity activity) {
                shown[0] = true;
            }
        };

        screen.onBackPressed();
        assertTrue(shown[0]);
        // Back shows the ad instead of finishing; the screen finishes only when the ad's dismissal
        // callback runs.
        assertFalse(screen.isFinishing());
        callback[0].onAdDismissedFullScreenContent();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEeaUserIsAskedForConsentAndTheAnswerIsStored() {
        // Marks the user as in the EEA, so opening the screen is expected to show a consent
        // dialog.
        FastSave.getInstance().saveBoolean("EEA_USER", true);
        open(true);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lbl_consent_message),
                text(consent, R.id.dialog_conform_txt_message));

        // Answering No stores both that consent was set and that non-personalized ads are to be
        // shown.
        consent.findViewById(R.id.dialog_conform_btn_no).performClick();
        assertFalse(consent.isShowing());
        assertTrue(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false));
        assertTrue(FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false));
    }

    @Test
    public void offlineNoConsentIsAskedAndAdsStayHidden() {
        FastSave.getInstance().saveBoolean("EEA_USER", true);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline: no consent dialog appears and the
        // ads stay hidden.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(View.GONE, open(true).findViewById(R.id.ad_layout).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
