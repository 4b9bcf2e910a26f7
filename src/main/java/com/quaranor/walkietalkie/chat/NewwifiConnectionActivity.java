/*
 * Lists nearby unpaired Bluetooth devices found by discovery, starts pairing with the one tapped,
 * and sets up the AppHelper listen and connect threads so another device can connect. If Bluetooth
 * is off, onCreate asks for it to be enabled; the enable result leads to a discoverable prompt,
 * and that prompt's result calls StartAllService. mReceiver is registered in onResume and
 * unregistered in onPause; it fills mNew_DeviceList, which backs the on-screen list, from
 * ACTION_FOUND broadcasts. mPairReceiver restarts discovery once a bond completes. The lower half
 * decides whether to load AdMob native and interstitial ads, and with REMOVE_ADS fixed to true it
 * only hides the ad area.
 */
package com.quaranor.walkietalkie.chat;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public class NewwifiConnectionActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult tells apart: REQUEST_CODE for the enable prompt,
     * REQUEST_CODE_DIS for the discoverable prompt.
     */
    int REQUEST_CODE = 1000;
    int REQUEST_CODE_DIS = 1001;

    /**
     * Set to this instance in every onCreate, so they hold the most recently created screen;
     * activity below is set separately, in onResume.
     */
    static Context mContext;
    public static Activity newconnection_activity;
    private BluetoothAdapter mBluetoothAdapter;

    ListView newListView;
    /**
     * Text adapters of name-and-address lines; mNewDevicesArray is filled by mReceiver and checked
     * for emptiness when discovery ends.
     */
    private ArrayAdapter<String> mPairedDeviceArray;
    private ArrayAdapter<String> mNewDevicesArray;
    private IntentFilter mActionFoundFilter;
    private IntentFilter mActionDiscoveryFinishedFilter;

    /**
     * Devices shown in newListView. onCreate gives the adapter this same list object, so the
     * receiver adds to it and calls notifyDataSetChanged, and a clicked row's position indexes it
     * directly.
     */
    private ArrayList<BluetoothDevice> mNew_DeviceList = new ArrayList<>();
    private NewDeviceListAdapter mNewDevice_Adapter;

    /**
     * Service UUID on which the listen thread accepts connections, two seconds after
     * StartAllService.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    ImageView img_refresh;
    /**
     * Only ever set to true, including after onDestroy unregisters the receiver.
     */
    private boolean pairReceiverRegistered = false;

    InterstitialAd admob_interstitial;
    AdRequest interstitial_adRequest;

    AdRequest native_ad_request;
    UnifiedNativeAd unified_native_ad;
    RelativeLayout rel_native_ad;

    public static Activity activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newconnection);

        mContext = this;
        newconnection_activity = this;

        img_refresh = findViewById(R.id.img_refresh);
        // The refresh icon reruns startDiscovery, which clears the list before new results arrive.
        img_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscovery();
            }
        });

        mPairedDeviceArray = new ArrayAdapter<>(this, R.layout.device_name,R.id.tv);
        mNewDevicesArray = new ArrayAdapter<>(this, R.layout.device_name,R.id.tv);

        newListView = findViewById(R.id.new_device_list);

        mNewDevice_Adapter = new NewDeviceListAdapter(this);
        mNewDevice_Adapter.setData(mNew_DeviceList);
        newListView.setAdapter(mNewDevice_Adapter);

        // A tap starts bonding with the device at that position, and mPairReceiver sees the
        // finished bond.
        newListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = mNew_DeviceList.get(position);
                PairDevice(device);
            }
        });

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth; the screen closes, and the
        // return keeps the rest of onCreate from using the null adapter.
        if (mBluetoothAdapter == null) {
            eu_consent_Class.ShowErrorToast(NewwifiConnectionActivity.this,"NO BLUETOOTH DEVICE FOUND!");
            finish();
            return;
        }

        // While Bluetooth is off, discovery and the threads wait; onActivityResult picks up the
        // enable result and continues from there.
        if(!mBluetoothAdapter.isEnabled()){
            Intent BluetoothEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(BluetoothEnableIntent, REQUEST_CODE);
        }else{
            mPairedDeviceArray.clear();
            mNewDevicesArray.clear();
            mNew_DeviceList.clear();

            startDiscovery();
            StartAllService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an accepted enable request leads on to the discoverable prompt; after a refusal
        // nothing else starts.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent DiscoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                startActivityForResult(DiscoverableIntent, REQUEST_CODE_DIS);

                eu_consent_Class.ShowSuccessToast(NewwifiConnectionActivity.this, "BLUETOOTH TURNED ON SUCCESSFULLY!");
            }
        }

        // StartAllService runs whatever the user answers to the discoverable prompt, since
        // resultCode is not checked here.
        if (requestCode == REQUEST_CODE_DIS) {
            StartAllService();
        }
    }

    /**
     * Runs from onCreate, from onResume and after the discoverable prompt, so with Bluetooth
     * already on it runs more than once at launch. Each run replaces both AppHelper threads;
     * mPairReceiver is registered by the first run only.
     */
    private void StartAllService() {
        // New thread objects overwrite whatever AppHelper held, so later reads of these static
        // fields get these instances.
        AppHelper.listenThread = new ListenThread();
        AppHelper.connectThread = new ConnectThread();

        // The Handler posts to the current thread's looper. The posted task reads
        // AppHelper.listenThread when it runs two seconds later, so if another StartAllService
        // runs within those two seconds, both posts use the newer thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppHelper.listenThread.acceptConnect(mBluetoothAdapter,MY_UUID);
            }
        }, 2000);

        if (!pairReceiverRegistered) {
            registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            pairReceiverRegistered = true;
        }
    }

    // Starts pairing through the hidden createBond method
    private void PairDevice(BluetoothDevice device) {
        try {
            // getMethod with a null parameter-type array finds the no-argument createBond; any
            // reflection or invocation failure is only printed, so the tap has no visible effect.
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startDiscovery(){

        if(!mBluetoothAdapter.isEnabled()){
            Intent BluetoothEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(BluetoothEnableIntent, REQUEST_CODE);
        }else{
            // With Bluetooth on, the shown list is emptied and the view refreshed before the
            // discoverable request, whose result reruns StartAllService through onActivityResult.
            mPairedDeviceArray.clear();
            mNewDevicesArray.clear();
            mNew_DeviceList.clear();
            mNewDevice_Adapter.notifyDataSetChanged();

            Intent DiscoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            startActivityForResult(DiscoverableIntent, REQUEST_CODE_DIS);

        }
        // Discovery is started on both branches, right after the prompt is launched; results
        // arrive at mReceiver as ACTION_FOUND broadcasts.
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Registered twice in onResume, once for each action filter; a single unregisterReceiver in
     * onPause removes both registrations.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                    mNew_DeviceList = new ArrayList<>();
                }else{
                    // Only unbonded devices are listed, each once, since tapping an entry starts
                    // pairing.
                    if(device.getBondState() != BluetoothDevice.BOND_BONDED && !mNew_DeviceList.contains(device)){
                        // contains relies on BluetoothDevice.equals, which compares addresses, so
                        // a device reported several times in one scan is added once.
                        mNew_DeviceList.add(device);
                        mNewDevice_Adapter.notifyDataSetChanged();

                        // getName can be null for a device that reported no name, and
                        // concatenation then writes "null" into the line.
                        mNewDevicesArray.add(device.getName()+"\n"+ device.getAddress());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                // The placeholder goes only into the text adapter, not into mNew_DeviceList, so it
                // never becomes a clickable device.
                if (mNewDevicesArray.getCount() == 0) {
                    mNewDevicesArray.add("NO DEVICE FOUND");
                }
            }
        }
    };

    @Override
    public void onResume(){
        // Any exception in this block is swallowed, so if an early step throws, the later steps,
        // including the ad setup, are silently skipped.
        try {
            super.onResume();
            mActionFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(mReceiver, mActionFoundFilter);

            mActionDiscoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, mActionDiscoveryFinishedFilter);

            // Every return to this screen with Bluetooth on creates fresh AppHelper threads.
            if(mBluetoothAdapter.isEnabled()) {
                StartAllService();
            }
            // activity is handed to the consent flow in AdMobConsent.
            activity = this;
            AdMobConsent();
        }catch (Exception e){
            e.toString();
        }
    }

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Missing extras default to BluetoothDevice.ERROR, which matches neither bond
                // state, so such broadcasts are ignored.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int preState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only the BONDING to BONDED step reruns discovery. That clears the list, and
                // since mReceiver skips bonded devices, the newly paired device no longer appears.
                if (state == BluetoothDevice.BOND_BONDED && preState == BluetoothDevice.BOND_BONDING) {
                    startDiscovery();
                }
            }
        }
    };

    //---- Admob Ads... ----//
    private void AdMobConsent(){
        FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        // Ads are always treated as removed
        boolean REMOVE_ADS = true;

        // Online users outside the EEA go straight to AdsProcess; EEA users go there only once
        // ADS_CONSENT_SET is stored, otherwise the consent flow runs; offline users get the ad
        // area hidden.
        if (!REMOVE_ADS) {
            boolean ins_avilable = eu_consent_Class.isOnline(this);
            if (ins_avilable) {
                boolean EEA_USER = FastSave.getInstance().getBoolean("EEA_USER", false);
                if (EEA_USER) {
                    boolean ADS_CONSENT_SET = FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false);
                    if (ADS_CONSENT_SET) {
                        AdsProcess();
                    } else {
                        eu_consent_Class.DoConsentProcess(this, activity);
                    }
                }else{
                    AdsProcess();
                }
            } else {
                HideViews();
            }
        }else{
            HideViews();
        }
    }

    private void AdsProcess(){
        boolean GOOGLE_PLAY_STORE_USERS_ONLY = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY", false);
        // Ads load only when GOOGLE_PLAY_STORE_USERS_ONLY is stored as true; a missing flag counts
        // as false and hides the ad area.
        if (GOOGLE_PLAY_STORE_USERS_ONLY) {
            LoadAd();
        } else {
            HideViews();
        }
    }

    /**
     * Looks up ad_layout each time, because rel_native_ad is otherwise assigned only in LoadAd.
     */
    private void HideViews(){
        rel_native_ad = findViewById(R.id.ad_layout);
        rel_native_ad.setVisibility(View.GONE);
    }

    private void LoadAd(){
        try{
            Bundle extras = new Bundle();
            // The npa=1 extra is attached only when SHOW_NON_PERSONALIZE_ADS is stored as true;
            // otherwise a plain request is built.
            extras.putString("npa", "1");

            boolean SHOW_NON_PERSONALIZE_ADS = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false);
            if(SHOW_NON_PERSONALIZE_ADS){
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }else{
                interstitial_adRequest = new AdRequest.Builder().build();
            }

            rel_native_ad = findViewById(R.id.ad_layout);
            rel_native_ad.setVisibility(View.VISIBLE);

            LoadUnifiedNativeAd();

            admob_interstitial = new InterstitialAd(this);
            admob_interstitial.setAdUnitId(eu_consent_Helper.admob_interstial_ad_id);
            admob_interstitial.loadAd(interstitial_adRequest);

            // Closing a shown interstitial finishes the screen through BackScreen, completing the
            // back navigation routed through ShowInterstitialAd.
            admob_interstitial.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {}

                @Override
                public void onAdFailedToLoad(int errorCode) {}

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    BackScreen();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //----------------------------------------------------Native Ad--------------------------------------------------//
    private void LoadUnifiedNativeAd(){
        AdLoader.Builder builder = new AdLoader.Builder(this, eu_consent_Helper.ad_mob_native_ad_id);
        // Each loaded ad inflates a fresh native_ad_unified view and replaces whatever the
        // native_ad_layout frame held.
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                FrameLayout frameLayout = findViewById(R.id.native_ad_layout);
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.native_ad_unified, null);
                PopulateUnifiedNativeAdView(unifiedNativeAd, adView);
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        // Video assets in the native ad start muted.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load only logs; the ad area stays visible as LoadAd left it.
                Log.e("Unified Native:", "Failed to load native ad!");
            }
        }).build();

        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        boolean SHOW_NON_PERSONALIZE_ADS = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS", false);
        if(SHOW_NON_PERSONALIZE_ADS){
            native_ad_request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }else{
            native_ad_request = new AdRequest.Builder().build();
        }

        adLoader.loadAd(native_ad_request);
    }

    private void PopulateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Kept in a field so that onPause and onDestroy can destroy it.
        unified_native_ad = nativeAd;

        VideoController vc = nativeAd.getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Asset views are registered with adView and filled before setNativeAd is called, which
        // happens last.
        View adAppIcon = adView.findViewById(R.id.ad_app_icon);
        View adHeadline = adView.findViewById(R.id.ad_headline);
        View adBody = adView.findViewById(R.id.ad_body);
        View adStars = adView.findViewById(R.id.ad_stars);
        View adPrice = adView.findViewById(R.id.ad_price);
        View adStore = adView.findViewById(R.id.ad_store);
        View adAdvertiser = adView.findViewById(R.id.ad_advertiser);
        View adCallToAction = adView.findViewById(R.id.ad_call_to_action);

        adView.setIconView(adAppIcon);
        adView.setHeadlineView(adHeadline);
        adView.setBodyView(adBody);
        adView.setStarRatingView(adStars);
        adView.setPriceView(adPrice);
        adView.setStoreView(adStore);
        adView.setAdvertiserView(adAdvertiser);
        adView.setCallToActionView(adCallToAction);
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        ((TextView) adHeadline).setText(nativeAd.getHeadline());
        ((TextView) adBody).setText(nativeAd.getBody());
        ((Button) adCallToAction).setText(nativeAd.getCallToAction());

        // Missing optional assets are hidden: the icon with GONE, the others with INVISIBLE, which
        // keeps their layout space.
        if (nativeAd.getIcon() == null) {
            adAppIcon.setVisibility(View.GONE);
        } else {
            ((ImageView) adAppIcon).setImageDrawable(nativeAd.getIcon().getDrawable());
            adAppIcon.setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adPrice.setVisibility(View.INVISIBLE);
        } else {
            adPrice.setVisibility(View.VISIBLE);
            ((TextView) adPrice).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adStore.setVisibility(View.INVISIBLE);
        } else {
            adStore.setVisibility(View.VISIBLE);
            ((TextView) adStore).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adStars.setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adStars).setRating(nativeAd.getStarRating().floatValue());
            adStars.setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adAdvertiser.setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adAdvertiser).setText(nativeAd.getAdvertiser());
            adAdvertiser.setVisibility(View.VISIBLE);
        }

        // These unconditional settings override the checks above: stars and advertiser are shown
        // even when their asset was null, and store and price are always taken out of the layout.
        adBody.setVisibility(View.VISIBLE);
        adStars.setVisibility(View.VISIBLE);
        adAdvertiser.setVisibility(View.VISIBLE);
        adStore.setVisibility(View.GONE);
        adPrice.setVisibility(View.GONE);

        adView.setNativeAd(nativeAd);
    }

    //---- OnBackPressed... ----//
    @Override
    public void onBackPressed(){
        // super.onBackPressed runs first and by default finishes the activity; BackScreen then
        // switches off the closing transition animation.
        super.onBackPressed();

        FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        // Ads are always treated as removed
        boolean REMOVE_ADS = true;
        if(REMOVE_ADS){
            BackScreen();
        }else{
            ShowInterstitialAd();
        }
    }

    //---- Show Interstitial Ad... ----//
    private void ShowInterstitialAd(){
        // Without a loaded interstitial the screen closes at once, instead of waiting for
        // onAdClosed.
        if(admob_interstitial != null) {
            if (admob_interstitial.isLoaded()) {
                admob_interstitial.show();
            } else {
                BackScreen();
            }
        }else{
            BackScreen();
        }
    }

    //---- Close this screen... ----//
    private void BackScreen() {
        this.finish();
        // Passing 0 for both animations makes the screen close with no transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // mReceiver is already unregistered in onPause, and mPairReceiver is registered only when
        // Bluetooth was on: the catch absorbs the IllegalArgumentException of either, as in
        // HomeActivity.onDestroy.
        try {
            if(mPairReceiver != null)
                unregisterReceiver(mPairReceiver);

            if(mReceiver != null)
                unregisterReceiver(mReceiver);

            // Destroys the last native ad populated into the view, along with the screen.
            if(unified_native_ad != null){
                Log.e("Destroy :", "Native Ad destroyed...");
                unified_native_ad.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // One call removes both registrations made in onResume, so registration and unregistration
        // stay paired across each resume and pause.
        unregisterReceiver(mReceiver);

        if(unified_native_ad != null){
            Log.e("Pause :", "Native Ad paused...");
            unified_native_ad.destroy();
        }
    }
}
