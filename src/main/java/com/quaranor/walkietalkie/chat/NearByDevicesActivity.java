/*
 * Shows a list of nearby Bluetooth devices, lets the user pair an unpaired device or unpair a
 * paired one, and manages ads around the screen. Setup builds the list adapter first and hands it
 * to BluetoothController, which runs discovery. The refresh menu item toggles discovery through
 * ScanDevices. Tapping an unpaired device starts pairing, shows a progress dialog and registers a
 * PairedReceiver, which closes the dialog and unregisters itself once the bond settles. Each
 * resume re-runs the ad consent checks, and a back press may show a loaded interstitial before the
 * activity finishes.
 */
package com.quaranor.walkietalkie.chat;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.quaranor.walkietalkie.chat.adapters.NearByDevicesAdapter;
import com.quaranor.walkietalkie.chat.classes.BluetoothController;
import com.quaranor.walkietalkie.chat.interfaces.ListInteractionListener;

/**
 * Serves as the ListInteractionListener for the device list adapter. Only onItemClick does work
 * here; the other listener callbacks have empty bodies.
 */
public class NearByDevicesActivity extends AppCompatActivity implements ListInteractionListener<BluetoothDevice> {

    BluetoothAdapter bluetoothAdapter;
    BluetoothController bluetoothController;
    NearByDevicesAdapter adapter_near_by;

    Animation push_animation;

    RecyclerView rv_devices;
    public TextView txt_no_devices;

    public RelativeLayout rel_searching;

    /**
     * Holds the name of the device most recently tapped for pairing. It is set to empty when the
     * device reports no name, so the progress text and the error toast never show null.
     */
    String paring_device_name = "";

    // Ads
    RelativeLayout rel_ad_layout;
    AdRequest banner_adRequest;
    AdRequest interstitial_adRequest;
    InterstitialAd ad_mob_interstitial;

    /**
     * These are static so that the static DismissLoadingDialog, called from PairedReceiver, can
     * reach the dialog. Each ShowLoadingDialog call replaces the reference, so only the latest
     * dialog is ever dismissed.
     */
    public static Dialog progress_dialog;
    public static TextView progress_dialog_message;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AppConstants.overridePendingTransitionEnter(this);
        SetView();
    }

    private void SetView(){
        setContentView(R.layout.activity_nearby_devices);

        setUpActionBar();

        // Set to true on entry. DisplayInterstitialAd sets it to false while an interstitial is on
        // screen, and BackScreen sets it back to true when leaving.
        EUGeneralHelper.is_show_open_ad = true;

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);

        txt_no_devices = findViewById(R.id.nearby_lbl_no_devices);
        txt_no_devices.setVisibility(View.VISIBLE);
        rv_devices = findViewById(R.id.nearby_rv_devices);
        rel_searching = findViewById(R.id.nearby_rel_scan);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // This must run before the controller is built, because the controller receives
        // adapter_near_by, which stays null until setRecyclerview assigns it.
        setRecyclerview();

        bluetoothController = new BluetoothController(NearByDevicesActivity.this, bluetoothAdapter, adapter_near_by);

        rel_searching.setVisibility(View.VISIBLE);
        // Scanning starts at once, and the searching view is made visible before any result
        // arrives.
        ScanDevices();
    }

    public void setRecyclerview() {

        adapter_near_by = new NearByDevicesAdapter(this, NearByDevicesActivity.this);
        rv_devices.setLayoutManager(new LinearLayoutManager(this));
        rv_devices.setAdapter(adapter_near_by);

        adapter_near_by.notifyDataSetChanged();
    }

    /**
     * Works as a toggle. With Bluetooth off, it asks the controller to enable Bluetooth and
     * schedule discovery. With Bluetooth on, it starts discovery if none is running. If discovery
     * is already running, it clears the list, shows the empty label and cancels the scan, so
     * refresh during a scan stops it rather than restarting it.
     */
    public void ScanDevices() {
        if (!bluetoothController.isBluetoothEnabled()) {
            bluetoothController.turnOnBluetoothAndScheduleDiscovery();
        } else {
            if (!bluetoothController.isDiscovering()) {

                txt_no_devices.setVisibility(View.GONE);
                bluetoothController.startDiscovery();
                adapter_near_by.notifyDataSetChanged();
            } else {
                txt_no_devices.setVisibility(View.VISIBLE);
                adapter_near_by.cleanView();
                bluetoothController.cancelDiscovery();
            }
        }
    }

    @Override
    public void onItemClick(BluetoothDevice object, int position) {
        // A device that is already paired goes to the unpair confirmation; any other device starts
        // pairing.
        if (bluetoothController.isAlreadyPaired(object)) {
            ConformUnPairDialog(object, position);
        } else {
            if(object.getName() != null){
                paring_device_name = object.getName();
            }else{
                paring_device_name = "";
            }

            ShowLoadingDialog();

            EUGeneralClass.ShowInfoToast(this, "Pairing Device is in progress...");

            // pair reports whether a bonding process started. A new receiver is created on every
            // tap, but it is registered only when pairing is running. Otherwise an error toast
            // names the device.
            boolean process_running = bluetoothController.pair(object);
            PairedReceiver broadcastReceiver = new PairedReceiver();
            if (process_running) {
                // The filter is not tied to one device, so bond changes of any device reach this
                // receiver while it stays registered, until a bond settles.
                registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            } else {
                EUGeneralClass.ShowInfoToast(this, getResources().getString(R.string.error_while_pairing_with_device) + paring_device_name + "!");
            }
        }
    }

    public void ShowLoadingDialog(){
        progress_dialog = new Dialog(this, R.style.TransparentBackground);
        progress_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress_dialog.setContentView(R.layout.dialog_progress_loading);

        progress_dialog_message = progress_dialog.findViewById(R.id.dialog_progress_txt_message);
        // The message ends with paring_device_name, so that field must be set before this runs, as
        // onItemClick does.
        String msg = "2131820755" + paring_device_name + "...";
        progress_dialog_message.setText(msg);
        progress_dialog.show();
    }

    /**
     * Acts on whichever dialog ShowLoadingDialog stored last. A null or already hidden dialog is
     * left alone.
     */
    private static void DismissLoadingDialog(){
        if(progress_dialog != null)
        if(progress_dialog.isShowing()){
            progress_dialog.dismiss();
        }
    }

    @Override
    public void onFindButtonClicked(BluetoothDevice object) {
    }

    /**
     * position is the adapter row that is rebound through notifyItemChanged after unpairing.
     */
    private void ConformUnPairDialog(final BluetoothDevice device, final int position){
        final Dialog conform_dialog = new Dialog(this, R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.dialog_rate);
        Button btn_yes = conform_dialog.findViewById(R.id.dialog_conform_btn_yes);
        Button btn_no = conform_dialog.findViewById(R.id.dialog_conform_btn_no);

        TextView txt_header = conform_dialog.findViewById(R.id.dialog_conform_txt_header);
        TextView txt_message = conform_dialog.findViewById(R.id.dialog_conform_txt_message);
        txt_header.setText("Unpair Device");
        txt_message.setText("Are you sure you want to unpair this device?");
        btn_yes.setText("Unpair");
        btn_no.setText("Cancel");

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                // Any exception from unpairing is only printed. The dialog closes either way,
                // because dismiss sits outside the try.
                try {
                    AppConstants.UnpairDevice(NearByDevicesActivity.this, device);
                    adapter_near_by.notifyItemChanged(position);
                }catch (Exception e){
                    e.printStackTrace();
                }
                conform_dialog.dismiss();
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(push_animation);
                conform_dialog.dismiss();
            }
        });

        conform_dialog.show();
    }

    /**
     * Registered once per pairing attempt in onItemClick. It unregisters itself when the bond
     * state reaches BOND_BONDED or BOND_NONE, and only the bonded case shows a success toast.
     */
    private class PairedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                // -1 is the fallback when the extra is missing, and the state >= 0 check drops
                // such broadcasts.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                if (state >= 0) {
                    // BOND_BONDING is an intermediate state, so the dialog stays open and the
                    // receiver stays registered.
                    if(state == BluetoothDevice.BOND_BONDING){
                        //12:bonded
                        //11:bondingwhilepairing
                        //10:notbonded
                    }else {
                        // Once the bond settles, this tap's receiver has done its work.
                        if(state == BluetoothDevice.BOND_BONDED){
                            EUGeneralClass.ShowSuccessToast(NearByDevicesActivity.this, "Device paired successfully!");
                            DismissLoadingDialog();
                            unregisterReceiver(this);
                        }else if(state == BluetoothDevice.BOND_NONE){
                            DismissLoadingDialog();
                            unregisterReceiver(this);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startLoading() {
    }

    @Override
    public void endLoading(boolean isSuccess) {
    }

    @Override
    public void endLoadingWithDialog(boolean isSuccess, BluetoothDevice object) {
    }

    @Override
    public void onConnectItemCLick(BluetoothDevice object) {
    }

    /**
     * The title and back action come from custom views inside the toolbar. The built-in title and
     * up arrow are turned off so they do not appear beside them.
     */
    private void setUpActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);

        TextView txt_actionbar_title = findViewById(R.id.toolbar_title);
        txt_actionbar_title.setText(getResources().getString(R.string.lbl_header_near_by_devices));

        // The custom back view routes through onBackPressed, so it takes the same ad-or-finish
        // path as the system back button.
        RelativeLayout tool_rel_back = findViewById(R.id.tool_rel_back);
        tool_rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case still falls through to super. action_refresh toggles scanning through
        // ScanDevices rather than always starting a new scan.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_refresh:
                ScanDevices();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Consent and ads are checked again on every resume, so changes to saved flags such as
        // REMOVE_ADS take effect when the user returns to this screen.
        AdMobConsent();
    }

    // Consent
    private void AdMobConsent() {
        if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
            if (EUGeneralClass.isOnline(this)) {
                if (FastSave.getInstance().getBoolean("EEA_USER", false)) {
                    if(FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false)){
                        AdsProcess();
                    }else{
                        EUGeneralClass.DoConsentProcess(this, this);
                    }
                } else {
                    AdsProcess();
                }
            } else {
                HideViews();
            }
        } else {
            HideViews();
        }
    }

    /**
     * Ads load only when GOOGLE_PLAY_STORE_USERS_ONLY is true; otherwise the ad area is hidden.
     */
    private void AdsProcess() {
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false)) {
            LoadAdMobBannerAd();
            LoadAdMobInterstitialAd();
        } else {
            HideViews();
        }
    }

    private void HideViews() {
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    // Ad Mob
    private void LoadAdMobBannerAd() {
        Bundle extras = new Bundle();
        // The npa extra is attached to the request only when SHOW_NON_PERSONALIZE_ADS is set,
        // although the bundle is built in both cases.
        extras.putString("npa", "1");

        if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
            banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            banner_adRequest = new AdRequest.Builder().build();
        }

        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.VISIBLE);
        // A banner loaded on an earlier resume stays; it is not added or requested again.
        if (rel_ad_layout.getChildCount() > 0)
            return;
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId(EUGeneralHelper.ad_mob_banner_ad_id);
        adView.loadAd(banner_adRequest);

        rel_ad_layout.addView(adView);
    }

    /**
     * The width comes from screenWidthDp of the current configuration, so the anchored adaptive
     * banner spans the screen width in the current orientation. For example, a screen 360 dp wide
     * asks for a 360 dp banner.
     */
    private AdSize getAdSize() {
        // Adaptive Ads
        Configuration configuration = getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, screenWidthDp);
    }

    /**
     * Loading is asynchronous. ad_mob_interstitial stays null until onAdLoaded runs, and a failed
     * load resets it to null, which makes back navigation skip the ad.
     */
    private void LoadAdMobInterstitialAd() {
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            if (FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false)) {
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                interstitial_adRequest = new AdRequest.Builder().build();
            }

            InterstitialAd.load(this, EUGeneralHelper.ad_mob_interstitial_ad_id, interstitial_adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    ad_mob_interstitial = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    ad_mob_interstitial = null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Show Ads and Screen
    @Override
    public void onBackPressed(){
        // An interstitial is tried only when Play Store ads are enabled and have not been removed.
        // Otherwise the screen closes directly.
        if (FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false)) {
            if (!FastSave.getInstance().getBoolean("REMOVE_ADS", false)) {
                ShowAdMobInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }

    private void ShowAdMobInterstitialAd() {
        if (ad_mob_interstitial != null) {
            // The ad is shown only while the app process is at least STARTED. Otherwise the user
            // goes back without seeing it.
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                DisplayInterstitialAd();
            } else {
                BackScreen();
            }
        } else {
            BackScreen();
        }
    }

    private void DisplayInterstitialAd() {
        if (ad_mob_interstitial != null) {
            // BackScreen runs from the dismiss or failure callback, so the activity finishes only
            // after the ad is closed or fails to show.
            ad_mob_interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    BackScreen();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    BackScreen();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The reference is cleared once the ad is shown, because an interstitial is
                    // shown once. A later back press then goes straight to BackScreen.
                    ad_mob_interstitial = null;
                }
            });
        }
        ad_mob_interstitial.show(this);
        // Marks that an interstitial is on screen; BackScreen resets the flag to true.
        EUGeneralHelper.is_show_open_ad = false;
    }

    /**
     * The exit transition helper is called right after finish, which is the point at which Android
     * applies a pending activity transition.
     */
    private void BackScreen() {
        EUGeneralHelper.is_show_open_ad = true;
        finish();
        AppConstants.overridePendingTransitionExit(this);
    }
}
