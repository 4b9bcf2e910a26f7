/*
 * Runs a Bluetooth walkie-talkie screen that offers text chat and push-to-talk voice over a link
 * that another part of the app has already opened. In onCreate, BluetoothChatService carries text
 * and reports events to mHandler, which appends bubbles to the shared chatlist. The socket from
 * AppHelper's connect or listen thread goes to the audio client, which plays back until the talk
 * button is held. Back opens a confirm dialog, and confirming closes the link, stops audio and
 * chat, and finishes the screen ten seconds later. onResume restarts an idle chat service and runs
 * the ad-consent path, which either hides the ad area or loads an adaptive banner.
 */
package com.quaranor.walkietalkie.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;

import com.appizona.yehiahd.fastsave.FastSave;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.UUID;

public class TalkingActivity extends AppCompatActivity {
    /**
     * Request code that tags the microphone permission request made in onCreate.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};

    /**
     * Holds the current instance statically so that BackScreen can finish it by way of this
     * reference.
     */
    public static Activity mTalking_Activity;
    /**
     * Assigned on each resume and passed to the consent process as its activity argument.
     */
    public static Activity activity = null;
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Record which side set up the link, connect or listen, so that the disconnect paths close
     * only that thread; each path resets its flag after closing.
     */
    private static boolean listenAttempt = false, connectAttempt = false;

    private ArrayAdapter<String> mConversationArrayAdapter;
    private StringBuffer mOutStringBuffer;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothChatService mChatService = null;


    private ListView mConversationView;
    private EditText mOutEditText;
    private static ImageButton audio;
    private ImageButton mSendButton;

    /**
     * Filled in by handler message 4; until then the status text and both dialog messages show
     * "null". It is static because the static ExitDisconnecting also reads it.
     */
    static String mConnectedDeviceName = null;

    /**
     * The handler and sendMessage_New append to this list, and each change is followed by
     * notifyDataSetChanged on chatAdapter so the ListView redraws.
     */
    public static ArrayList<ChatMessage> chatlist;
    public static ChatAdapter chatAdapter;
    static private BluetoothSocket bSocket;
    private static MainConversationActivity audioClient;
    AppCompatTextView txt_name;
    /**
     * Results of the first close calls in ExitDialog's confirm path; they seed the local flags
     * that decide whether the audio button is hidden.
     */
    boolean disconnectListen = false, disconnectConnect = false;
    /**
     * Static so that ExitDisconnecting can create it and ExitDialog's delayed runnable can cancel
     * it later.
     */
    static Dialog conform_dialog;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talking);

        mTalking_Activity = TalkingActivity.this;

        // Asks for the microphone permission that recording on the talk button needs; onCreate
        // does not wait for the answer.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mChatService = new BluetoothChatService(this, mHandler);

        mConversationView = findViewById(R.id.msgListView);
        mOutEditText = findViewById(R.id.messageEditText);
        mSendButton = findViewById(R.id.sendMessageButton);
        txt_name =findViewById(R.id.txt_name);

        chatlist = new ArrayList<>();
        chatAdapter = new ChatAdapter(TalkingActivity.this, chatlist);
        mConversationView.setAdapter(chatAdapter);
        mOutEditText.setOnEditorActionListener(mWriteListener);

        // Reads the text through a fresh lookup of the same field that mOutEditText holds.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView view = findViewById(R.id.messageEditText);
                String message = view.getText().toString();
                sendMessage(message);
            }
        });
        mChatService = new BluetoothChatService(this, mHandler);
        mOutStringBuffer = new StringBuffer("");

        audio = findViewById(R.id.audioBtn);
        audioClient = new MainConversationActivity();

        // Push-to-talk: record while pressed, play back otherwise
        audio.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        audioClient.stopPlaying();
                        audioClient.startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        audioClient.stopRecording();
                        audioClient.startPlaying();
                        break;

                }
                // Returning false leaves the touch unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });
        // A value of 1 takes the connecting branch, using the selected device and
        // AppHelper.connectThread; any other value listens through AppHelper.listenThread. Both
        // branches prepare audio in the same order: create, attach the socket, set up streams,
        // then start playing.
        try {
            if (AppHelper.Set_Send_Or_Receive == 1) {
                String adrs = AppHelper.Selected_device.getAddress();
                // Keeps the last 17 characters, the length of a colon-separated address such as
                // 01:23:45:67:89:AB. A 17-character address comes back whole, while a shorter one
                // throws StringIndexOutOfBoundsException and lands in the catch below.
                String dname = adrs.substring(adrs.length() - 17);
                // Opens the text-chat connection to the same device, with secure set to true,
                // alongside the audio socket.
                connectDevice(dname, true);

                bSocket = AppHelper.connectThread.getSocket();

                audioClient.audioCreate();

                audioClient.setSocket(bSocket);
                audioClient.setupStreams();
                audioClient.startPlaying();

                audio.setVisibility(View.VISIBLE);
                connectAttempt = true;
            } else {
                Log.d("BLUETOOTH", "Listen");
                bSocket = AppHelper.listenThread.getSocket();

                audioClient.audioCreate();
                audioClient.setSocket(bSocket);
                audioClient.setupStreams();
                audioClient.startPlaying();

                audio.setVisibility(View.VISIBLE);
                listenAttempt = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds a bubble to the shared list; handler case 2 passes false for sent text and case 3
     * passes true for received text, while both sender fields stay "me".
     */
    private void sendMessage_New(String message, boolean flag) {
        ChatMessage m = new ChatMessage("me", "me", message, flag);
        m.body = message;
        chatlist.add(m);
        chatAdapter.notifyDataSetChanged();
    }
    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address; in onCreate the
     * catch absorbs it.
     */
    private void connectDevice(String dname, boolean secure) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(dname);

        mChatService.connect(device, secure);
    }

    /**
     * Built on the thread that constructs the activity, the main thread, so these view updates run
     * there. The what codes come from BluetoothChatService: 1 state, 2 written, 3 read, 4 device
     * name, 5 disconnected.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    switch (msg.arg1) {
                        case 3: // connected
                            // Each new connection (arg1 3) starts with an empty conversation.
                            chatlist.clear();
                            chatAdapter.notifyDataSetChanged();
                            break;
                    }
                    break;
                case 2: // message written
                    byte[] writeBuf = (byte[]) msg.obj;
                    // arg1 carries the byte count, so only the written part is decoded; for
                    // example, 5 bytes of "hello" in a larger buffer give "hello".
                    String writeMessage = new String(writeBuf, 0, msg.arg1);
                    sendMessage_New(writeMessage, false);
                    txt_name.setText("Connected to " + mConnectedDeviceName);
                    break;
                case 3: // message read
                    byte[] readBuf = (byte[]) msg.obj;
                    // Unlike case 2, this decodes the whole array and ignores arg1.
                    String readMessage = new String(readBuf);
                    sendMessage_New(readMessage, true);
                    txt_name.setText("Connected to " + mConnectedDeviceName);
                    break;
                case 4: // device name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    if (null != TalkingActivity.this) {
                        txt_name.setText("Connected to " + mConnectedDeviceName);
                    } else {
                        txt_name.setText("Not Connected");
                    }
                    break;
                case 5: // disconnected
                    // A dropped link does not close the screen directly; it opens the same confirm
                    // dialog that Back uses.
                    onBackPressed();
                    break;
            }
        }
    };

    private void sendMessage(String message) {
        // 3 is the state that handler case 1 treats as connected; in any other state a toast is
        // shown and the text is dropped unsent.
        if (mChatService.getState() != 3) {
            eu_consent_Class.ShowErrorToast(TalkingActivity.this,getResources().getString(R.string.not_connected));
            return;
        }

        // Empty input sends nothing and leaves the field as it is.
        if (message.length() > 0) {
            // Encodes with the platform default charset, the same one the handler uses to decode.
            byte[] send = message.getBytes();
            mChatService.write(send);

            // Resetting the reusable buffer and setting it as the text empties the input field
            // after a send.
            mOutStringBuffer.setLength(0);
            mOutEditText.setText(mOutStringBuffer);
        }
    }
    @Override
    public void onBackPressed() {
        ExitDialog();
    }


    private TextView.OnEditorActionListener mWriteListener
            = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // IME_NULL with a key-up event is the Enter key on a hardware keyboard. Returning true
            // consumes every editor action, so other IME actions do nothing here.
            if (actionId == EditorInfo.IME_NULL
                    && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message);
            }
            return true;
        }
    };

    /**
     * Finishes through the static reference, and the zero transition ids suppress the exit
     * animation.
     */
    private void BackScreen() {
            TalkingActivity.mTalking_Activity.finish();
            overridePendingTransition(0, 0);
    }

    /**
     * Builds a status-only dialog: the header and both buttons are invisible, so just the message
     * shows, and ExitDialog's delayed runnable cancels it through conform_dialog.
     */
    public static void ExitDisconnecting(Context context, Activity act) {
        conform_dialog = new Dialog(context, R.style.TransparentBackground);
        conform_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        conform_dialog.setContentView(R.layout.dialog_disconnecting);

        final Button yes = conform_dialog.findViewById(R.id.dialog_conform_btn_yes);
        final Button no = conform_dialog.findViewById(R.id.dialog_conform_btn_no);
        final TextView heading = conform_dialog.findViewById(R.id.dialog_conform_txt_header);
        final TextView message = conform_dialog.findViewById(R.id.dialog_conform_txt_message);

        String Exit_Msg = "Disconnecting to " + mConnectedDeviceName;
        heading.setVisibility(View.INVISIBLE);
        heading.setText("Exit");
        message.setText(Exit_Msg);
        yes.setVisibility(View.INVISIBLE);
        no.setVisibility(View.INVISIBLE);

        yes.setText("Disconnect");
        no.setText("Cancel");

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conform_dialog.dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conform_dialog.dismiss();
            }
        });
        conform_dialog.show();

    }

    /**
     * Confirmation shown on Back or disconnect; every text view uses the Roboto asset font, and
     * Cancel only dismisses the dialog.
     */
    public void ExitDialog() {
        final Dialog exit_dialog = new Dialog(TalkingActivity.this, R.style.TransparentBackground);
        exit_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exit_dialog.setContentView(R.layout.dialog_rate);

        final Button yes = exit_dialog.findViewById(R.id.dialog_conform_btn_yes);
        final Button no = exit_dialog.findViewById(R.id.dialog_conform_btn_no);
        final TextView heading = exit_dialog.findViewById(R.id.dialog_conform_txt_header);
        final TextView message = exit_dialog.findViewById(R.id.dialog_conform_txt_message);

        Typeface typeface = Typeface.createFromAsset(TalkingActivity.this.getAssets(), eu_consent_Helper.roboto_font_path);
        yes.setTypeface(typeface);
        no.setTypeface(typeface);
        heading.setTypeface(typeface);
        message.setTypeface(typeface);

        String Exit_Msg = "Are you sure you want to Disconnect with " + mConnectedDeviceName + "?";
        heading.setText("Disconnecting");
        message.setText(Exit_Msg);

        yes.setText("Disconnect");
        no.setText("Cancel");

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit_dialog.dismiss();
                // Shows the disconnecting message first, so it stays on screen while the teardown
                // below runs on the main thread.
                TalkingActivity.ExitDisconnecting(TalkingActivity.this, TalkingActivity.this);
                // Closes only the thread that set up the link and keeps its result in a field for
                // the hide decision further down.
                if (listenAttempt) {
                    disconnectListen = AppHelper.listenThread.closeConnect();
                    listenAttempt = false;
                }
                if (connectAttempt) {
                    String adrs = AppHelper.Selected_device.getAddress();
                    String dname = adrs.substring(adrs.length() - 17);
                   connectDevice(dname, false);
                    disconnectConnect = AppHelper.connectThread.closeConnect();
                    connectAttempt = false;
                }

                // The audio client and the chat service are stopped after the link threads have
                // been closed.
                audioClient.destroyProcesses();
                mChatService.stop();

                // The first block above has already closed the threads and cleared the flags, so
                // its results decide whether the audio button is hidden.
                boolean listening = disconnectListen, connecting = disconnectConnect;
                if (listenAttempt) {
                    listening = AppHelper.listenThread.closeConnect();
                    listenAttempt = false;
                }
                if (connectAttempt) {
                    String adrs = AppHelper.Selected_device.getAddress();
                    String dname = adrs.substring(adrs.length() - 17);
                   connectDevice(dname, false);
                    connecting = AppHelper.connectThread.closeConnect();
                    connectAttempt = false;
                }

                audioClient.destroyProcesses();
                mChatService.stop();
                Log.d("BLUETOOTH", "Disconnect");

                // The talk button is hidden when either close call reported true.
                if (listening || connecting) {
                    audio.setVisibility(View.GONE);
                }
                if (mChatService != null)
                    mChatService.stop();

                // Waits 10 * 1000 ms, that is ten seconds, before cancelling the disconnecting
                // dialog and finishing the screen.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        conform_dialog.cancel();
                        TalkingActivity.this.BackScreen();
                    }
                }, 10 * 1000);
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit_dialog.dismiss();
            }
        });
        exit_dialog.show();
    }


    @Override
    public void onResume() {
        try {
            super.onResume();
            // Only state 0 triggers start, so a service that is already connecting or connected is
            // left alone.
            if (mChatService != null) {
                if (mChatService.getState() == 0) {
                    mChatService.start();
                }
            }
            activity = TalkingActivity.this;
            AdMobConsent();
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    protected void onDestroy() {
        // The chat service's threads and sockets end with the screen, whether or not the
        // disconnect dialog ran.
        mChatService.stop();
        super.onDestroy();
    }




    /**
     * Order of decisions: removed ads or offline means hide; EEA users without stored consent go
     * through the consent process; everyone else goes to AdsProcess. Because RemoveAds is forced
     * to true, HideViews always runs.
     */
    private void AdMobConsent() {
        boolean RemoveAds = FastSave.getInstance().getBoolean("REMOVE_ADS", false);
        // Ads are always treated as removed
        RemoveAds = true;
        if(!RemoveAds){
            if(eu_consent_Class.isOnline(TalkingActivity.this)){
                if(FastSave.getInstance().getBoolean("EEA_USER",false)){
                    boolean adsConsent = FastSave.getInstance().getBoolean("ADS_CONSENT_SET",false);
                    if(adsConsent) {
                        AdsProcess();
                    }else{
                        eu_consent_Class.DoConsentProcess(TalkingActivity.this,activity);
                    }
                }else{
                    AdsProcess();
                }
            }else{
                HideViews();
            }
        }else{
            HideViews();
        }

    }

    RelativeLayout rel_ad_layout;
    /**
     * A banner is loaded only when the Play Store flag is stored; otherwise the ad area is hidden.
     */
    private void AdsProcess(){
       boolean google_play_store_user = FastSave.getInstance().getBoolean("GOOGLE_PLAY_STORE_USERS_ONLY",false);
       if(google_play_store_user) {
           LoadAd();
       }else{
           HideViews();
       }
   }

    private void HideViews(){
        rel_ad_layout = findViewById(R.id.ad_layout);
        rel_ad_layout.setVisibility(View.GONE);
    }

    AdRequest banner_adRequest;
    /**
     * The "npa"="1" extras bundle asks AdMob for non-personalized ads and is attached only when
     * SHOW_NON_PERSONALIZE_ADS is set. Any failure is printed and leaves the layout with no
     * banner.
     */
    private void LoadAd() {
        try {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            boolean show_non_personalize_ads = FastSave.getInstance().getBoolean("SHOW_NON_PERSONALIZE_ADS",false);
            if(show_non_personalize_ads) {
                banner_adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }else{
                banner_adRequest = new AdRequest.Builder().build();
            }
            AdView mAdView = new AdView(this);
            mAdView.setAdSize(getAdSize());
            mAdView.setAdUnitId(eu_consent_Helper.admob_banner_ad_unit);
            mAdView.loadAd(banner_adRequest);
            rel_ad_layout = findViewById(R.id.ad_layout);
            rel_ad_layout.addView(mAdView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp by truncation; for example, 1080 px at density 2.75 gives 392.7,
        // which becomes 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Runs the same teardown as ExitDialog's confirm path off the main thread, then finishes the
     * screen in onPostExecute on the UI thread.
     */
    private class OperationDisconnect extends AsyncTask<String, Void, String> {

        @SuppressLint("WrongThread")
        @Override
        protected String doInBackground(String... params) {
            // Unlike ExitDialog, both results start false, so the button is hidden only when this
            // task's own close reports true.
            boolean listening = false, connecting = false;
            if (listenAttempt) {
                listening = AppHelper.listenThread.closeConnect();
                listenAttempt = false;
            }
            if (connectAttempt) {
                String adrs = AppHelper.Selected_device.getAddress();
                String dname = adrs.substring(adrs.length() - 17);
               connectDevice(dname, false);
                connecting = AppHelper.connectThread.closeConnect();
                connectAttempt = false;
            }

            audioClient.destroyProcesses();
            mChatService.stop();
            Log.d("BLUETOOTH", "Disconnect");

            if (listening || connecting) {
                audio.setVisibility(View.GONE);
            }

            if (mChatService != null)
                mChatService.stop();
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(final String text) {

            TalkingActivity.this.BackScreen();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
}
