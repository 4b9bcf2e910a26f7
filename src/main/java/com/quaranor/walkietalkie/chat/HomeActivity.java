/*
 * Lists bonded Bluetooth devices and sets up a walkie-talkie link in either direction. Tapping a
 * row connects out through AppHelper.connectThread, while StartAllService has
 * AppHelper.listenThread wait for an incoming link. The two sides share static AppHelper fields
 * (the chosen device, the listen and connect objects, and the send-or-receive flag) and the static
 * mContext, which SetResponse uses to open TalkingActivity once listening ends. The device list is
 * filled only in onActivityResult, from bonded devices, after the enable or discoverable prompts
 * raised by startDiscovery and onResume. NextPageGoClick picks the screen BackScreen opens, so it
 * must be set before BackScreen or ShowInterstitialAd runs.
 */
package com.quaranor.walkietalkie.chat;

import android.Manifest;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class HomeActivity  extends AppCompatActivity {
    /**
     * Static, so it keeps pointing at the last created instance until onCreate runs again, even
     * after that instance is destroyed.
     */
    public static Activity home_activity;
    /**
     * onActivityResult uses this code to tell the enable prompt apart from the discoverable
     * prompt, which uses REQUEST_CODE_DIS below.
     */
    int REQUEST_CODE = 1000;
    int REQUEST_CODE_DIS = 1001;
    private BluetoothAdapter mBluetoothAdapter;
    private IntentFilter mActionFoundFilter;
    private IntentFilter mActionDiscoveryFinishedFilter;
    /**
     * Backs mPairedDevice_Adapter, which receives this list object itself. Changes show in the
     * list view after notifyDataSetChanged, and a row position indexes this list.
     */
    private ArrayList<BluetoothDevice> mPaired_DeviceList = new ArrayList<> ();
    private PairedDeviceListAdapter mPairedDevice_Adapter;
    /**
     * Holds one "name \n address" text per bonded device, or the no-devices string when none are
     * bonded.
     */
    private ArrayAdapter<String> mPairedDeviceArray;
    /**
     * Guards mPairReceiver against a second registration, because StartAllService can run several
     * times over the activity's life.
     */
    private boolean pairReceiverRegistered = false;
    /**
     * Static so the static SetResponse can start TalkingActivity; it is valid only after onCreate
     * has set it.
     */
    static Context mContext;

    UnifiedNativeAd unified_native_ad;
    AdRequest native_ad_request;
    AdRequest interstitial_adRequest;
    InterstitialAd admob_interstitial;
    RelativeLayout rel_native_ad;
    /**
     * Set in onResume just before AdMobConsent, which passes it on to DoConsentProcess.
     */
    public static Activity activity = null;
    ListView pairedListView;
    AppCompatTextView add_title_new_view;
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mContext = this;
        home_activity = this;
        // Each row uses the device_name layout and writes its text into the view with id tv.
        mPairedDeviceArray = new ArrayAdapter<>(this, R.layout.device_name ,R.id.tv);
        img_refresh = findViewById(R.id.img_refresh);
        img_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDiscovery();
            }
        });
         pairedListView = findViewById(R.id.paired_device_list);
         add_title_new_view = findViewById(R.id.add_title_new_view);
         mPairedDevice_Adapter = new PairedDeviceListAdapter(this);
        mPairedDevice_Adapter.setData(mPaired_DeviceList);
        pairedListView.setAdapter(mPairedDevice_Adapter);
        add_title_new_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // NextPageGoClick 1 makes BackScreen open NewwifiConnectionActivity and leave this
                // screen on the stack.
                AppHelper.scan_ad_show =false;
                NextPageGoClick = 1;
                FastSave.getInstance().getBoolean("REMOVE_ADS",false);
                // Interstitial ads are switched off: the next screen always opens directly.
                if (1 == 0)
                    ShowInterstitialAd();
                else
                    BackScreen();
            }
        });
        pairedListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position indexes mPaired_DeviceList, which backs the adapter.
                // That list must stay in the order the adapter shows.
                AppHelper.Selected_device = mBluetoothAdapter.getRemoteDevice(mPaired_DeviceList.get(position).getAddress());
                // This needs AppHelper.connectThread, which only StartAllService creates.
                ConnectWalkieTalkie();
            }
        });

        // The listeners above read mBluetoothAdapter only when tapped, and by then this assignment
        // has already run.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on hardware without Bluetooth. The activity then finishes,
        // and return skips the rest of setup.
        if(mBluetoothAdapter==null) {
            eu_consent_Class.ShowErrorToast(this, "NO BLUETOOTH DEVICE FOUND!");
            finish();
            return;
        }
        // With Bluetooth already on, the lists are reset and services start at once. Otherwise
        // StartAllService waits for a prompt result or for onResume.
        if(mBluetoothAdapter.isEnabled()) {
            mPairedDeviceArray.clear();
            mPaired_DeviceList.clear();
            mBluetoothAdapter.startDiscovery();
            StartAllService();
        }

    }
     /**
      * A successful enable request chains straight into the discoverable request. The
      * discoverable result starts the services whatever the user chose.
      * After a result for either code, the list is reloaded from bonded devices.
      */
     protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted enable prompt leads to the discoverable prompt; a refused one goes
        // straight to reloading the list.
        if ((requestCode == this.REQUEST_CODE) && (resultCode == RESULT_OK))
        {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), this.REQUEST_CODE_DIS);
            eu_consent_Class.ShowSuccessToast(this,  "BLUETOOTH TURNED ON SUCCESSFULLY!");
        }
        if (requestCode == this.REQUEST_CODE_DIS)
            StartAllService();
        Set<BluetoothDevice> bondedDevices = this.mBluetoothAdapter.getBondedDevices();
        if (bondedDevices.size() > 0)
        {
            // Both lists are cleared only when the text list already has entries. For example, if
            // the enable and the discoverable results arrive one after the other, the first result
            // fills both lists, and the second finds entries and clears them before refilling.
            // After startDiscovery has emptied both lists, nothing is cleared here.
            if ((this.mPairedDeviceArray != null) && (!this.mPairedDeviceArray.isEmpty()))
            {
                this.mPaired_DeviceList.clear();
                this.mPairedDeviceArray.clear();
            }
            Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
            while (iterator.hasNext())
            {
                BluetoothDevice device = iterator.next();
                mPaired_DeviceList.add( device);
                // The adapter is told after each device is added, so the list view stays in step
                // with mPaired_DeviceList as it grows.
                mPairedDevice_Adapter.notifyDataSetChanged();
                this.mPairedDeviceArray.add(device.getName() + " \n" + device.getAddress());


                // Stops any animation on the refresh icon once a device is listed.
                img_refresh.clearAnimation();
            }
        }
        else
        {
            // With no bonded devices, only the text list gets a placeholder entry;
            // mPaired_DeviceList is left as it was.
            this.mPairedDeviceArray.add(getString(R.string.no_devices_connected));

            img_refresh.clearAnimation();
        }
    }
    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
    /**
     * This replaces any earlier listen and connect objects in AppHelper. Listening starts 2000 ms
     * later on the main thread's handler. This method runs from onCreate, onActivityResult and
     * onResume; mPairReceiver is registered by the first call only.
     */
    private void StartAllService() {
        AppHelper.listenThread = new ListenThread();
        AppHelper.connectThread = new ConnectThread();
        new Handler().postDelayed(new Runnable() {
            public void run	()
            {
                // The connecting phone must use this same UUID; ConnectWalkieTalkie also passes
                // MY_UUID.
                AppHelper.listenThread.acceptConnect(mBluetoothAdapter, MY_UUID);
            }
        }, 2000L);
        if (!pairReceiverRegistered) {
            registerReceiver(this.mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            pairReceiverRegistered = true;
        }
    }
    /**
     * Hands the chosen device and MY_UUID to AppHelper.connectThread. A true result marks this
     * side as sender (Set_Send_Or_Receive 1, where SetResponse uses 0 for the listening side) and
     * opens TalkingActivity through NextPageGoClick 2. A false result leaves the user on this
     * screen.
     */
    private void ConnectWalkieTalkie() {
         boolean result = AppHelper.connectThread.connect(AppHelper.Selected_device, MY_UUID);
        Log.d("BLUETOOTH", "Attempting to connect");
        if (result) {
            AppHelper.Set_Send_Or_Receive = 1;
            NextPageGoClick = 2;
            FastSave.getInstance().getBoolean("REMOVE_ADS",false);
            if (1 == 0)
                ShowInterstitialAd();
            else
                BackScreen();
        }
    }
    /**
     * With Bluetooth off, this asks to enable it, and an accepted result chains into the
     * discoverable prompt. With Bluetooth on, it clears both lists and asks for discoverability
     * directly. Either way, onActivityResult then reloads the list from bonded devices.
     */
    public void startDiscovery() {
        if (!mBluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE);
        } else {
            mPairedDeviceArray.clear();
            mPaired_DeviceList.clear();
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), REQUEST_CODE_DIS);
        }
        mBluetoothAdapter.startDiscovery();
    }
    /**
     * Called by ListenThread once listening ends. It sets receive mode (0) and opens
     * TalkingActivity through mContext, so onCreate must have run first.
     */
    public static void SetResponse(boolean connected) {
        AppHelper.Set_Send_Or_Receive = 0;
        Intent intent = new Intent(mContext, TalkingActivity.class);
        mContext.startActivity(intent);
    }
    /**
     * The whole body runs only while eu_consent_Helper.is_ad_closed is true. The permission
     * callback sets it to false, so later onResume calls skip this block until something sets it
     * true again.
     */
    public void onResume() {
        super.onResume();
        if (eu_consent_Helper.is_ad_closed) {
            // Asks for the Bluetooth, location and audio permissions together; when a rationale is
            // due, the request goes straight on to the system prompt.
            Dexter.withActivity(this).withPermissions(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO}).withListener(new MultiplePermissionsListener() {
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                    token.continuePermissionRequest();
                }

                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                    eu_consent_Helper.is_ad_closed = false;
                }
            }).check();
            // Both prompts are launched back to back, and each result comes to onActivityResult
            // with its own code. An accepted enable result asks for discoverability once more.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_CODE);
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE), REQUEST_CODE_DIS);
            // Registering the same receiver with two filters makes it receive both actions, and
            // one unregisterReceiver call removes both.
            mActionFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(mReceiver, mActionFoundFilter);
            mActionDiscoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, mActionDiscoveryFinishedFilter);
            if (mBluetoothAdapter.isEnabled()) {
                StartAllService();
            }
            // Exceptions from the consent and ad steps are caught and dropped, so they cannot stop
            // onResume.
            try {
                activity = HomeActivity.this;
                AdMobConsent();
            } catch (Exception e) {
                e.toString();
            }
        }
    }
    /**
     * When a scan finishes, this turns off the title bar's progress indicator.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
          public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                setProgressBarIndeterminateVisibility(false);
        }
    };

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int previousState;
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The MIN_VALUE default makes a missing extra match no bond state, so such an
                // intent never triggers a new search.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
                // Bonded right after bonding: search again
                if ((state == BluetoothDevice.BOND_BONDED) && (previousState == BluetoothDevice.BOND_BONDING))
                    HomeActivity.this.startDiscovery();
            }
        }
    };
    /**
     * mReceiver is unregistered only when is_ad_closed is true, the same flag onResume checks
     * before registering it. unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered; the catch swallows it, which also skips the native ad step after it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (eu_consent_Helper.is_ad_closed) {
                this.unregisterReceiver(this.mReceiver);
            }
            if (unified_native_ad != null) {
            Log.e("Pause :","Native Ad paused..." );
            unified_native_ad.destroy();
        }
        } catch (Exception e) {
        }
    }
    /**
     * All cleanup shares one try, so a throw from the first unregister skips the remaining steps.
     * super.onDestroy still runs after the catch.
     */
    @Override
    public void onDestroy() {
        try {
            if (this.mPairReceiver!=null) {
                this.unregisterReceiver(this.mPairReceiver);
            }
            if (this.mReceiver!=null) {
                this.unregisterReceiver(this.mReceiver);
            }
            if (unified_native_ad != null) {
                Log.e("Destroy :","Native Ad destroyed..." );
                unified_native_ad.destroy();
            }
         } catch (Exception e) {
        }
        super.onDestroy();
    }




    /**
     * Chooses where BackScreen goes: 0 closes this screen, 1 opens NewwifiConnectionActivity, 2
     * opens TalkingActivity, and any other value does nothing.
     */
    int NextPageGoClick=0;

    @Override
    public void onBackPressed() {
         // 0 makes BackScreen finish this activity without a closing animation.
         NextPageGoClick=0;
        FastSave.getInstance().getBoolean("REMOVE_ADS",false);
        if (1 == 0)
            ShowInterstitialAd();
        else
            BackScreen();
    }

    /**
     * A loaded ad is shown, and its onAdClosed listener from LoadAd then calls BackScreen. With no
     * ad, or an ad not yet loaded, BackScreen runs at once, so each path moves on exactly once.
     */
    private void ShowInterstitialAd()
    {
        if (admob_interstitial != null) {
            if (admob_interstitial.isLoaded())
                admob_interstitial.show();
            else
                BackScreen();
        }
        else
            BackScreen();
    }
    /**
     * Cases 1 and 2 start the next activity through the static mContext and leave this one running
     * underneath; only case 0 finishes it.
     */
    private void BackScreen() {
        switch (NextPageGoClick) {
            case 0:
                finish();
                // Passing 0 for both animations removes the transition shown as this activity
                // closes.
                overridePendingTransition(0, 0);
                break;
            case 1:
                Intent intent = new Intent(mContext, NewwifiConnectionActivity.class);
                mContext.startActivity(intent);
                break;
            case 2:
                Intent intent1 = new Intent(mContext, TalkingActivity.class);
                mContext.startActivity(intent1);
                break;
            default:
                break;
        }
    }
    /**
     * Inside the ad branch: when offline, the ads are hidden. An EEA user without stored consent
     * goes through DoConsentProcess, and every other online user goes to AdsProcess.
     */
    private void AdMobConsent(){

        FastSave.getInstance().getBoolean("REMOVE_ADS",false);
        // Ads are switched off: the ad views are always hidden.
        if(1 == 0) {
            if (eu_consent_Class.isOnline(this)) {
                boolean is_eeauser = FastSave.getInstance().getBoolean("EEA_USER", false);
                if (is_eeauser) {
                    boolean is_consent_set = FastSave.getInstance().getBoolean("ADS_CONSENT_SET", false);
                    if (is_consent_set) {
                        AdsProcess();
                    } else {
                        eu_consent_Class.DoConsentProcess(this, activity);
                    }
                } else {
                    AdsProcess();
                }
            } else {
                HideViews();
            }
        }else{
            HideViews();
        }
    }

    /**
     * Ads load only when the stored GOOGLE_PLAY_STORE_USERS_ONLY flag is true; otherwise the ad
     * area is hidden.
     */
    private void AdsProcess(){

        boolean is_play_store_user = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false);
        if(is_play_store_user){
            LoadAd();
        }
        else{
            HideViews();
        }
    }

    /**
     * The "npa" = "1" extras are attached only when SHOW_NON_PERSONALIZE_ADS is true; they ask
     * AdMob for non-personalised ads. The native ad and the interstitial then load at the same
     * time.
     */
    private void LoadAd(){
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            boolean is_npa = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS",false);
            if (is_npa)
                interstitial_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            else
                interstitial_adRequest = new AdRequest.Builder().build();
            rel_native_ad = findViewById(R.id.ad_layout);
            // The ad area is made visible before the native ad arrives, so it shows empty until
            // onUnifiedNativeAdLoaded fills it.
            rel_native_ad.setVisibility(View.VISIBLE);
            LoadUnifiedNativeAd();
            admob_interstitial = new InterstitialAd(this);
            admob_interstitial.setAdUnitId(eu_consent_Helper.admob_interstial_ad_id);
            admob_interstitial.loadAd(interstitial_adRequest);
            admob_interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    BackScreen();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Videos in the ad start muted. A failed load is only logged, which leaves native_ad_layout as
     * it was.
     */
    private void LoadUnifiedNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, eu_consent_Helper.ad_mob_native_ad_id);
        builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        FrameLayout frame = findViewById(R.id.native_ad_layout);
                        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                                .inflate(R.layout.native_ad_unified, null);
                        PopulateUnifiedNativeAdView(ad, adView);
                        // Clearing the frame first means a later load replaces the shown ad rather
                        // than stacking below it.
                        frame.removeAllViews();
                        frame.addView(adView);
                    }
                });
        VideoOptions videoOptions =
                new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();
        NativeAdOptions adOptions =
                new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader =
                builder
                        .withAdListener(
                                new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(int errorCode) {
                                        Log.e("Unified Native:", "Failed to load native ad!");
                                    }
                                })
                        .build();
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        boolean is_npa = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS",false);
        if (is_npa)
            native_ad_request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        else
            native_ad_request = new AdRequest.Builder().build();
        adLoader.loadAd(native_ad_request);
    }
    /**
     * Keeping the ad in unified_native_ad lets onPause and onDestroy destroy it.
     */
    private void PopulateUnifiedNativeAdView(UnifiedNativeAd ad, UnifiedNativeAdView adView) {

        unified_native_ad = ad;
        VideoController vc = unified_native_ad.getVideoController();
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) adView.getBodyView()).setText(ad.getBody());

        ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());

        // Each optional asset is hidden when it is null and filled in otherwise.
        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (ad.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(ad.getPrice());
        }
        if (ad.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(ad.getStore());
        }
        if (ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (ad.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        // These settings override the null checks above: body, rating and advertiser always show,
        // and store and price never do.
        adView.getBodyView().setVisibility(View.VISIBLE);
        adView.getStarRatingView().setVisibility(View.VISIBLE);
        adView.getAdvertiserView().setVisibility(View.VISIBLE);
        adView.getStoreView().setVisibility(View.GONE);
        adView.getPriceView().setVisibility(View.GONE);
        // setNativeAd comes last, after every asset view has been registered and filled.
        adView.setNativeAd(ad);
    }
    private void HideViews() {
        // ad_layout is looked up again on each call, since rel_native_ad is otherwise set only in
        // LoadAd.
        rel_native_ad = findViewById(R.id.ad_layout);
        rel_native_ad.setVisibility(View.GONE);
    }
    /**
     * Set in onCreate; onActivityResult stops its animation once the list is reloaded.
     */
    ImageView img_refresh;

    /**
     * Listening and connecting both use this one UUID, so both phones must use it for accept and
     * connect to meet.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
}
