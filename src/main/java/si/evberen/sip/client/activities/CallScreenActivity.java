/*
 * Runs the in-call screen for the SIP audio and video sessions that AVSessionManager holds. Launch
 * extras go through handleIntentData, and SIP invite and info broadcasts go through
 * handleSipEvent. Both end in render, which builds or refreshes one row per session in the shared
 * AVSessionManager.vgCallsContainer and sets the decline, pick-up, hang-up and options buttons to
 * match that session's state. Each row has its own hold, video and camera controls and a
 * one-second duration task on the activity's NgnTimer. During an audio call a proximity listener
 * drives a screen-off wake lock, and the wakeLockWait flag pauses it while a picker or the dialer
 * is open. The screen finishes when a decline, hang-up or termination event leaves no active
 * session.
 */
package si.evberen.sip.client.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimerTask;

import org.fenvavia.ngn.events.NgnInfoEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnTimer;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

import si.evberen.sip.client.CroutonNotification;
import si.evberen.sip.client.Engine;
import si.evberen.sip.client.FeatureCodes;
import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.R;
import si.evberen.sip.client.UserInitCallContinuity;
import si.evberen.sip.client.VCCManager;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.Terminal;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.fragments.MessagesScreenFragment;
import si.evberen.sip.client.http.SyncPublicIp;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.view.RoundedImageView;

/**
 * The activity is its own SensorEventListener, so proximity readings arrive in onSensorChanged
 * once registerProximityListener has run for a connected audio call.
 */
@SuppressLint("NewApi")
public class CallScreenActivity extends FragmentActivity implements SensorEventListener {

    private final static String TAG = CallScreenActivity.class.getCanonicalName();

    /**
     * Passed as the level to PowerManager.newWakeLock in onCreate. The value matches the
     * platform's proximity screen-off level, so holding this lock lets the proximity sensor switch
     * the display off.
     */
    private final static int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;

    private final double jitterTreshold = 40.0;
    /**
     * Any info event that reports at least 1.0 packets lost shows the poor-connection marker. For
     * example, 0.5 hides it and 1.0 shows it.
     */
    private final double packetsLostTreshold = 1.0;

    /**
     * The shared Engine singleton, taken once in the constructor. It supplies the sound service,
     * DTMF sending, notifications and the stop/start used when switching to the tunnel.
     */
    private final Engine engine;

    /**
     * One scheduler for every row's CustomTimerTask. refreshItem schedules a task on it with a
     * 1000 ms period each time it is asked to start a duration.
     */
    private final NgnTimer timerInCall;
    /**
     * Set when the DTMF dialog is built in onCreateDialog. onDialerClick appends each pressed key
     * to it, so it must exist before any dialpad key can be handled.
     */
    private TextView dtmfNumberTextView;

    /**
     * Id passed to showDialog by the dialpad button and matched in onCreateDialog.
     */
    public static final int DIALOG_DTMF_ID = 1;

    /**
     * Gives a 50 ms pulse when decline, hang-up or pick-up is pressed.
     */
    private Vibrator vibrator;
    private boolean isTablet;

    private SensorManager sensorManager;
    /**
     * The last proximity reading. The wake lock changes only when a new reading differs from this
     * one. It starts at 0.0f, so a first reading of 0 changes nothing.
     */
    private float previousProximityValue;
    /**
     * Stays null when newWakeLock throws. wakeLockAcquire and wakeLockRelease both check for null,
     * so proximity handling then does nothing.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    /**
     * Set once rows have been attached from the intent or from saved state, so that
     * handleIntentData(null) does not run initialRendering again. onResume clears it after each
     * pass.
     */
    private boolean isRenderingDone = false;
    /**
     * True when this side asked for video, through an outgoing video call or the row's video
     * button. startVideoActivity then opens the video screen without asking, and it resets the
     * flag after each connected or media-updated video event.
     */
    private boolean videoByMe = false;
    /**
     * SIP URI of the number picked for a transfer. It is used right away, and again when a session
     * held for transfer reports LOCAL_HOLD_OK.
     */
    private String transferUri = "";

    /**
     * While true, proximity changes are ignored and the wake lock is released, so the screen stays
     * on in the contact picker or dialer that the options menu opens.
     */
    private boolean wakeLockWait = false;
    private Button btDecline;
    private Button btPickUp;
    private Button btHangUp;
    private Button btDialpad;
    private Button btSpeaker;
    private Button btMute;
    private ImageButton btOptions;
    /**
     * The marker strips under the mute, dialpad and speaker buttons show brand_color when the
     * feature is on and white when it is off.
     */
    private View vMute;
    private View vDialpad;
    private View vSpeaker;
    /**
     * Spinner shown for a new outgoing call when registration without the tunnel is set. It is
     * dismissed on the first SIP response and in onDestroy.
     */
    private ProgressDialog proDialog;

    /**
     * Popup anchored to btOptions. Its add-call, UICC and chat items are shown or hidden from the
     * session count and account settings.
     */
    private PopupMenu optionsMenu;

    /**
     * Both receivers are registered in onCreate and unregistered once in onDestroy.
     */
    private BroadcastReceiver sipReceiver;
    private BroadcastReceiver callStateReceiver;
    private AlertDialog alert;

    /**
     * Tags stored on the dialpad keys. For digits the tag equals the digit, so onDialerClick can
     * send it as the DTMF code and show it as text. TAG_STAR (10) and TAG_SHARP (11) are shown as
     * "*" and "#".
     */
    public static final int TAG_0 = 0;
    public static final int TAG_1 = 1;
    public static final int TAG_2 = 2;
    public static final int TAG_3 = 3;
    public static final int TAG_4 = 4;
    public static final int TAG_5 = 5;
    public static final int TAG_6 = 6;
    public static final int TAG_7 = 7;
    public static final int TAG_8 = 8;
    public static final int TAG_9 = 9;


    public static final int TAG_STAR = 10;
    public static final int TAG_SHARP = 11;
    /**
     * Number or resolved name from the most recent new incoming or outgoing row. showChatFragment
     * opens the conversation with it.
     */
    private String callNumber;
    private String previousCallId;

    /**
     * The engine and timer are set here, before onCreate, so every listener built in onCreate can
     * use them.
     */
    public CallScreenActivity() {
        super();
        this.engine = Engine.getInstance();
        this.timerInCall = new NgnTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.activity_call_screen);

        // Phones are locked to portrait. Tablets are locked to the orientation measured from the
        // display when the screen opens.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        vibrator = EvberenSipClient.getVibrator();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // newWakeLock can throw where this level is not accepted. The lock is then left null and
        // the helpers skip it.
        try {
            wakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "proximity");
        } catch (Exception e) {
            wakeLock = null;
        }
        // Lets the call screen appear above the lock screen, for example for an incoming call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        btHangUp = (Button) findViewById(R.id.view_call_incall_audio_button_hang);
        EvberenSipClient.setTypeface(btHangUp);
        btOptions = (ImageButton) findViewById(R.id.view_call_incall_audio_button_opt);
        optionsMenu = new PopupMenu(this, btOptions);
        optionsMenu.inflate(R.menu.menu_call_screen);
        optionsMenu.setOnMenuItemClickListener(optionsMenuSelect);

        // The UICC item is shown only when the active account has PBX enabled and a non-empty UICC
        // transfer value. For example, PBX on with an empty value hides it.
        MenuItem activateUicc = optionsMenu.getMenu().findItem(
                R.id.activate_uicc);
        Account account = EvberenSipClient.getActiveSipAccount();
        if (account.isPbxEnabled()
                && !TextUtils.isEmpty(account.getUiccTransfer())) {
            activateUicc.setVisible(true);
        } else {
            activateUicc.setVisible(false);
        }

        // The chat item first follows the account's RCS flag. queryLdapForDisplayName may change
        // it again once a directory lookup finishes.
        MenuItem chatMenuBtn = optionsMenu.getMenu().findItem(R.id.send_message);
        if (account.isRcsEnabled()) {
            chatMenuBtn.setVisible(true);
        } else {
            chatMenuBtn.setVisible(false);
        }
        // Pick-up and decline start hidden and decline starts disabled. render shows them only
        // while the session is INCOMING.
        btPickUp = (Button) findViewById(R.id.view_call_incall_audio_button_pick);
        EvberenSipClient.setTypeface(btPickUp);
        btPickUp.setVisibility(View.INVISIBLE);
        btDecline = (Button) findViewById(R.id.view_call_incall_audio_button_decline);
        btDecline.setVisibility(View.INVISIBLE);
        EvberenSipClient.setTypeface(btDecline);
        btDecline.setEnabled(false);
        btMute = (Button) findViewById(R.id.view_call_incall_audio_imageButton_mute);
        EvberenSipClient.setTypeface(btMute);
        btDialpad = (Button) findViewById(R.id.view_call_incall_audio_imageButton_dtmf);
        EvberenSipClient.setTypeface(btDialpad);
        btSpeaker = (Button) findViewById(R.id.view_call_incall_audio_imageButton_speaker);
        EvberenSipClient.setTypeface(btSpeaker);

        vMute = findViewById(R.id.view_call_incall_audio_imageButton_hold_marker);
        vDialpad = findViewById(R.id.view_call_incall_audio_imageButton_dtmf_marker);
        vSpeaker = findViewById(R.id.view_call_incall_audio_imageButton_speaker_marker);

        // The row container is stored statically in AVSessionManager, so the session rows and
        // later instances of this screen share it. onStop empties it and initialRendering puts the
        // rows back.
        AVSessionManager.vgCallsContainer = (ViewGroup) findViewById(R.id.calls_container);

        // Decline rejects the incoming call and redraws the first remaining active session. It
        // silences ring, ringback and vibration, and closes the screen only when no active session
        // is left.
        btDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(50);
                AVSessionManager.declineIncomingCall();
                render(null);
                engine.getSoundService().stopRingTone();
                engine.getSoundService().stopRingBackTone();
                EvberenSipClient.vibrateOff();
                if (AVSessionManager.getNumberOfActiveSessions() == 0) {
                    finish();
                }
            }
        });
        // Hang-up ends the call through AVSessionManager and redraws whatever session is still
        // active. The screen stays open while another session, such as a held call, remains.
        btHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(50);
                AVSessionManager.hangupCall();
                render(null);
                if (AVSessionManager.getNumberOfActiveSessions() == 0) {
                    finish();
                }
            }
        });

        // The SIP call is answered only when the cellular line is idle. During a cellular call the
        // task is sent to the back instead.
        btPickUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrator.vibrate(50);
                if (EvberenSipClient.getTelephonyManager().getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    AVSessionManager.pickupIncomingCall();
                } else {
                    moveTaskToBack(true);

                }
            }
        });
        btOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                optionsMenu.show();
            }
        });
        // Speaker toggles on the connected session, or on the outgoing session while it is still
        // ringing. The marker then reads the audio manager's resulting state, not the requested
        // one.
        btSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NgnAVSession session = AVSessionManager.getConnectedSession();
                if (session == null) {
                    session = AVSessionManager.getOutgoingSession();
                }

                if (session != null) {
                    session.toggleSpeakerphone();
                    if (!EvberenSipClient.getAudioManager().isSpeakerphoneOn()) {
                        vSpeaker.setBackgroundResource(R.color.white);
                    } else {
                        vSpeaker.setBackgroundResource(R.color.brand_color);
                    }
                }

            }
        });
        // Opens the DTMF dialog and lights its marker. The dismiss listener set in onCreateDialog
        // turns the marker white again.
        btDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(DIALOG_DTMF_ID);
                vDialpad.setBackgroundResource(R.color.brand_color);
            }
        });
        // Mute acts only on a connected session and flips the microphone. The marker follows the
        // new state: brand_color when muted, white when not.
        btMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                NgnAVSession session = AVSessionManager.getConnectedSession();
                if (session != null) {
                    if (session.isMicrophoneMute()) {
                        session.setMicrophoneMute(false);
                        vMute.setBackgroundResource(R.color.white);
                    } else {
                        session.setMicrophoneMute(true);
                        vMute.setBackgroundResource(R.color.brand_color);
                    }
                }
            }
        });

        // Passes every SIP invite and info broadcast to handleSipEvent on the main thread.
        sipReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSipEvent(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction(NgnInfoEventArgs.ACTION_INFO_EVENT);
        registerReceiver(sipReceiver, intentFilter);

        // Reacts to cellular call changes. Cellular ringing silences the SIP ring tone and
        // vibration, and going off-hook on the cellular line holds the active SIP call.
        IntentFilter flt = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        callStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (TelephonyManager.ACTION_PHONE_STATE_CHANGED
                        .equals(action)) {
                    String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    Log.i("TAG", "GSM call state:" + callState);
                    if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        engine.getSoundService().stopRingTone();
                        EvberenSipClient.vibrateOff();
                    }
                    if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        AVSessionManager.holdActiveCall();
                    }
                }
            }
        };
        registerReceiver(callStateReceiver, flt);

        // On a first creation the launch extras decide what to render. After recreation,
        // onRestoreInstanceState rebuilds the rows instead.
        if (savedInstanceState == null) {
            Log.i(TAG, "savedInstanceState == null");
            Bundle bundle = getIntent().getExtras();
            handleIntentData(bundle);
        }
        Log.i(TAG, "on create()");

    }

    /**
     * On screens larger than the large bucket (xlarge is 4 and large is 3), screenLayout is set to
     * LARGE only for the call to super.openOptionsMenu and then restored. Other screens take the
     * plain call.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * With live sessions, rows are reattached unless a render already ran. isRenderingDone is then
     * cleared so the next resume reattaches them again. Add call is hidden once more than one
     * session exists; for example, two sessions hide it.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        if (AVSessionManager.getActiveSessions().size() != 0) {
            handleIntentData(null);
            isRenderingDone = false;
            if (AVSessionManager.getSessions().size() > 1) {
                optionsMenu.getMenu().findItem(R.id.addcall).setVisible(false);
            } else {
                optionsMenu.getMenu().findItem(R.id.addcall).setVisible(true);
            }
        }
        // A return from the add-call dialer carries wakeLockWait and the show-phone action, and
        // that ends the wake-lock pause.
        if ((getIntent().getBooleanExtra("wakeLockWait", false)) && (getIntent().getIntExtra("action", Constants.ACTION_NONE) == Constants.ACTION_SHOW_PHONE)) {
            wakeLockWait(false);
        }
        HockeyApp.sendShowScreen("Call Screen");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    /**
     * Detaches every row from the shared container. The rows stay on their sessions and
     * initialRendering reattaches them when the screen comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AVSessionManager.vgCallsContainer.removeAllViews();

        Log.d(TAG, "onStop()");
    }

    /**
     * setIntent is called first so that onResume, which runs after this, reads the new extras
     * rather than the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle bundle = intent.getExtras();
        handleIntentData(bundle);
    }

    /**
     * Receivers are unregistered once and set to null, and the proximity listener and its wake lock
     * are released. The in-call timer stays: the call rows made here outlive this screen and start
     * their duration timers on it. Speaker mode is always switched off so it does not carry over to
     * later audio.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
        if (sipReceiver != null) {
            unregisterReceiver(sipReceiver);
            sipReceiver = null;
        }
        if (callStateReceiver != null) {
            unregisterReceiver(callStateReceiver);
            callStateReceiver = null;
        }
        unregisterProximityListener();
        EvberenSipClient.getAudioManager().setSpeakerphoneOn(false);
        super.onDestroy();
    }

    /**
     * Asks for a 32-bit RGBA window surface once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * While a connected or outgoing session exists, the volume keys change the voice-call stream
     * and show the volume UI. Other keys then return false so default handling applies. With no
     * session, super decides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Log.i(TAG, "on key down: " + keyCode + "event: " + keyEvent);
        // menu and back keys are always consumed
        boolean consumed = true;
        NgnAVSession session = AVSessionManager.getConnectedSession();
        if (session == null) {
            session = AVSessionManager.getOutgoingSession();
        }
        if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_BACK) {
            if (session != null) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    EvberenSipClient.getAudioManager().adjustStreamVolume(
                            AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    EvberenSipClient.getAudioManager().adjustStreamVolume(
                            AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                } else {
                    consumed = false;
                }
            } else {
                consumed = super.onKeyDown(keyCode, keyEvent);
            }
        }
        return consumed;
    }

    /**
     * The "existing" flag marks state saved by this screen. onRestoreInstanceState checks it
     * before it rebuilds rows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "storing savedInstanceState");
        savedInstanceState.putBoolean("existing", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Restores the call rows from the sessions and marks rendering as done, so a following
     * handleIntentData(null) does not rebuild them again.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean("existing")) {
            Log.i(TAG, "restoring savedInstanceState");
            initialRendering();
            isRenderingDone = true;
        }
    }

    /**
     * Extras with a call type or a session id decide the path, and isRenderingDone is set even
     * when the type is unknown. For example, a bundle with only a session id gives type -1, which
     * matches no case. Without such extras, rows are reattached only until a render is recorded.
     */
    private void handleIntentData(Bundle bundle) {
        if (bundle != null && (bundle.containsKey(Constants.CALL_TYPE) || bundle.containsKey(Constants.CALL_SESSION_ID))) {
            final int type = bundle.getInt(Constants.CALL_TYPE, -1);
            NgnAVSession session;
            switch (type) {
                // New incoming or outgoing call: the session id from the extras selects the
                // session. Its rows are attached, a reference is taken on it, and its context is
                // set to this activity before render adds its row.
                case Constants.NEW_INCOMING_CALL:
                case Constants.NEW_OUTGOING_CALL:
                    session = AVSessionManager.getSession(bundle.getLong(Constants.CALL_SESSION_ID));
                    if (session != null) {
                        initialRendering();
                        session.incRef();
                        session.setContext(this);
                        render(session);
                    } else {
                        // If the session is already gone, this screen closes and MainActivity
                        // opens in a new task with the keypad tab selected.
                        finish();
                        MainActivity.selectedItem = "keypad";

                        Intent intent = new Intent(EvberenSipClient.getContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Constants.IS_LOCALE_CHANGE, true);
                        EvberenSipClient.getContext().startActivity(intent);

                    }
                    break;
                // An existing call only needs the stored rows attached again. No session is bound
                // or rendered here.
                case Constants.EXISTING_CALL:
                    initialRendering();
                    break;
            }
            isRenderingDone = true;
        } else if (!isRenderingDone){
            initialRendering();
        }
    }

    private boolean checkCancellationReason(String reasonPhrase, String toCompare) {
        if (reasonPhrase != null && reasonPhrase.contains(toCompare)) {
            return true;
        }
        return false;
    }

    /**
     * Invite events are first handled by event type. Then, if the session is still known and in
     * call, the notification icon, tones and proximity are updated. Info events only toggle the
     * poor-connection marker. The session lookup can return null for a session that has already
     * gone.
     */
    private void handleSipEvent(Intent intent) {
        final String action = intent.getAction();

        if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
            if (args == null) {
                Log.e(TAG, "Invalid event args");
                return;
            }
            final NgnAVSession session = AVSessionManager.getSession(args.getSessionId());
            switch (args.getEventType()) {
                // A terminated or terminating call stops the VCC monitor, updates the add-call
                // item and redraws; render drops rows whose session is no longer active. finish()
                // only schedules closing, so the rest of this case still runs afterwards.
                case TERMWAIT:
                case TERMINATED:
                    VCCManager.getInstance().stop();
                    if (AVSessionManager.getSessions().size() > 1) {
                        optionsMenu.getMenu().findItem(R.id.addcall).setVisible(false);
                    } else {
                        optionsMenu.getMenu().findItem(R.id.addcall).setVisible(true);
                    }
                    render(session);
                    Log.i(TAG, args.getPhrase());
                    // Only the exact phrase "Transport error" starts the switch to the tunnel.
                    // Terminated or cancelled phrases trigger the engine's missed-call
                    // notification.
                    if (args.getPhrase().equals("Transport error")) {
                        switchToTunnel();
                    }
                    EvberenSipClient.vibrateOff();
                    unregisterProximityListener();
                    if (args.getPhrase().contains("Call Terminated")
                            || args.getPhrase().contains("Call Cancelled")) {
                        engine.notifyMissedCall();
                    }
                    if (AVSessionManager.getNumberOfActiveSessions() == 0) {
                        finish();
                        Log.i(TAG, "call screen finish");
                    }
                    if (args.getPhrase().contains("Licensed Session Capacity Reached")) {
                        CroutonNotification.getInstance().showCroutonMessage(args.getPhrase(), Style.ALERT);
                    }
                    // When remote call control was active, the flag is cleared and forwarding XML
                    // is sent for the first terminal whose label equals the configured RCC
                    // terminal. If none matches, nothing is sent.
                    if (EvberenSipClient.isRccEnabled) {
                        EvberenSipClient.isRccEnabled = false;
                        final GeneralAccount genAcc = EvberenSipClient.getGeneralAccountPreferences();
                        String activeRccDn = genAcc.getRccTerminal();
                        List<Terminal> terminalsList = EvberenSipClient.getTerminals();
                        for (Terminal terminal : terminalsList) {
                            if (activeRccDn.equals(terminal.getTerminalLabel())) {
                                String xml = FeatureCodes.getInstance().createForwarding(
                                        Engine.getInstance().getDisplayName(),
                                        Constants.RCC_ID,
                                        terminal.getTerminalDn(),
                                        null,
                                        false);
                                FeatureCodes.getInstance().subscribeXml(xml.getBytes());
                                break;
                            }
                        }
                    }
                    break;
                // A remote hold shows an info message, and a remote resume hides it again.
                case REMOTE_HOLD:
                    CroutonNotification.getInstance().showCroutonMessage(this,
                            getString(R.string.hold_remote), Style.INFO);
                    break;
                case REMOTE_RESUME:
                    CroutonNotification.getInstance().hideCroutonMessage();
                    break;
                // Any SIP response dismisses the outgoing-call spinner. Codes 600 and 603, busy
                // everywhere and decline in SIP, show the busy message.
                case SIP_RESPONSE:
                    if (proDialog != null && proDialog.isShowing()) {
                        proDialog.dismiss();
                    }
                    // The code defaults to 0 when the extra is missing, so no message is shown.
                    short sipCode = intent.getShortExtra("sipCode", (short) 0);
                    if (sipCode == 600 || sipCode == 603) {
                        CroutonNotification.getInstance().showShortCroutonMessage(getString(R.string.user_busy), Style.INFO);
                    }

                    break;
                default:
                    break;
            }

            // A second switch runs on the session's current state, whatever the event type was.
            // Only INCALL is acted on.
            if (session != null) {
                NgnInviteSession.InviteState callState = session.getState();
                Log.i(TAG, "call state: " + callState);
                switch (callState) {
                    case INCALL:
                        // startVideoActivity acts only on CONNECTED or MEDIA_UPDATED events of a
                        // video session, so other event types pass through it without effect.
                        startVideoActivity(session, args.getEventType());
                        render(session);
                        // Once this side's hold is confirmed, or a remote hold arrives, while the
                        // session is held locally, the notification shows the hold icon. Any
                        // action the session was held for then continues: answering the waiting
                        // call, resuming the selected call, or transferring to transferUri. Each
                        // of the three is checked on its own.
                        if (session.isLocalHeld() && (args.getEventType() == NgnInviteEventTypes.LOCAL_HOLD_OK
                                || args.getEventType() == NgnInviteEventTypes.REMOTE_HOLD)) {
                            engine.refreshAVCallNotif(R.drawable.stat_sys_phone_call_on_hold,
                                    getString(R.string.inacall_notification));
                            if (session.isSessionHeldForPickup()) {
                                AVSessionManager.pickupIncomingCall();
                            }
                            if (session.isSessionHeldForResume()) {
                                AVSessionManager.resumeSelectedCall();
                            }
                            if (session.isSessionHeldForTransfer()) {
                                AVSessionManager.transferSelectedCall(transferUri);
                            }
                        } else if (args.getEventType() == NgnInviteEventTypes.REMOTE_TRANSFER_NOTIFY
                                || args.getEventType() == NgnInviteEventTypes.LOCAL_TRANSFER_NOTIFY) {
                            // For transfer NOTIFY events, a code of 300 or more resumes the held
                            // call. For example, 200 leaves it held and 486 resumes it. A missing
                            // code reads as 0 and changes nothing.
                            Short sipCodeTransfer = intent.getShortExtra("sipCode", (short) 0);
                            if (sipCodeTransfer >= 300) {
                                AVSessionManager.resumeSelectedCall();
                            }
                        } else if (args.getEventType() == NgnInviteEventTypes.REMOTE_TRANSFER_REQUESTED) {
                            engine.refreshAVCallNotif(R.drawable.stat_sys_phone_call_transfer,
                                    getString(R.string.inacall_notification));
                            Log.e(TAG, "NgnInviteEventTypes.REMOTE_TRANSFER_REQUESTED");
                        } else if (args.getEventType() == NgnInviteEventTypes.REMOTE_TRANSFER_INPROGESS) {
                            engine.refreshAVCallNotif(R.drawable.stat_sys_phone_call_transfer,
                                    getString(R.string.inacall_notification));
                            Log.e(TAG, "NgnInviteEventTypes.REMOTE_TRANSFER_INPROGESS");
                        } else if (args.getEventType() == NgnInviteEventTypes.REMOTE_TRANSFER_FAILED) {
                            engine.refreshAVCallNotif(R.drawable.stat_sys_phone_call_transfer,
                                    getString(R.string.inacall_notification));
                            Log.e(TAG, "NgnInviteEventTypes.REMOTE_TRANSFER_FAILED");
                        } else if (args.getEventType() == NgnInviteEventTypes.REMOTE_TRANSFER_COMPLETED) {
                            engine.refreshAVCallNotif(R.drawable.stat_sys_phone_call_transfer,
                                    getString(R.string.inacall_notification));
                            Log.e(TAG, "NgnInviteEventTypes.REMOTE_TRANSFER_COMPLETED");
                        } else if (session.isLocalHeld() && (args.getEventType() == NgnInviteEventTypes.LOCAL_TRANSFER_TRYING
                                || args.getEventType() == NgnInviteEventTypes.LOCAL_TRANSFER_FAILED
                                || args.getEventType() == NgnInviteEventTypes.LOCAL_TRANSFER_ACCEPTED
                                || args.getEventType() == NgnInviteEventTypes.LOCAL_TRANSFER_COMPLETED)) {
                            engine.refreshAVCallNotif(R.drawable.stat_sys_phone_call_transfer,
                                    getString(R.string.inacall_notification));
                        } else {
                            engine.refreshAVCallNotif(R.drawable.stat_sys_phone_call,
                                    getString(R.string.inacall_notification));
                        }
                        // Once in call, ring, ringback and vibration stop. Proximity control is
                        // registered only for audio-only calls, since video calls keep the screen
                        // in use.
                        engine.getSoundService().stopRingTone();
                        engine.getSoundService().stopRingBackTone();
                        EvberenSipClient.vibrateOff();
                        if (session.getMediaType() == NgnMediaType.Audio) {
                            registerProximityListener();
                        }

                        // The VCC monitor starts only when VCC status and status notifications are
                        // both on. It uses the configured RSSI threshold and minimum notification
                        // interval, and it is stopped again on termination.
                        if (EvberenSipClient.getVccStatus() && EvberenSipClient.isStatusNotificationEnabled()) {
                            VCCManager.getInstance().start(this, EvberenSipClient.getVccRssiThreshold(), EvberenSipClient.getVccMinNotificationsInterval());
                        }
                        // Any exception from the codec lookups is only logged, so it cannot affect
                        // the in-call handling above.
                        try {
                            Log.i(TAG, "Used audio codec: " + session.getMediaSessionMgr().producerGetCodec(twrap_media_type_t.twrap_media_audio).getName());
                            Log.i(TAG, "Used video codec: " + session.getMediaSessionMgr().producerGetCodec(twrap_media_type_t.twrap_media_video).getName());
                        } catch (Exception e) {
                            Log.i(TAG, "show codec exception: " + e.getMessage());
                        }
                        break;
                    default:
                        break;
                }
            }

        } else if (NgnInfoEventArgs.ACTION_INFO_EVENT.equals(action)) {
            // Reads the packet-loss figure from the info event. The marker changes only when the
            // current layout contains it.
            NgnInfoEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
            double packetsLost = args.getPacketsLost();
            if (findViewById(R.id.screen_call_calls_poor_connection) != null) {
                try {
                    if (packetsLost >= packetsLostTreshold) {
                        findViewById(R.id.screen_call_calls_poor_connection).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.screen_call_calls_poor_connection).setVisibility(View.INVISIBLE);
                    }
                } catch (Exception npe) {
                }
            }

        }
    }

    /**
     * Stale rows are pruned first. A null session means the first active session, and nothing is
     * drawn when none is active. Each state then creates or refreshes the session's row and sets
     * the action buttons. States other than those handled below leave the buttons unchanged.
     */
    private void render(NgnAVSession session) {

        removeInactiveItems();

        if (session == null) {
            if (AVSessionManager.getActiveSessions().size() != 0) {
                session = AVSessionManager.getActiveSessions().get(0);
            } else {
                return;
            }

        }
        if (session.getState() == NgnInviteSession.InviteState.INCOMING) {
            // A row is created only once per session. Later renders reuse the view stored on the
            // session.
            if (session.getCallView() == null) { // when new incoming call
                Log.i(TAG, "We have new incoming call.");
                callNumber = EvberenSipClient.resolveDisplayNameByNumber(session.getRemotePartyDisplayName());
                String callDisplayName = callNumber;
                // An unchanged result means no contact name was found. The in-memory resolver is
                // tried next, and otherwise an LDAP lookup fills the name in later.
                if (callNumber.equals(session.getRemotePartyDisplayName())) {
                    if (MainService.phoneNumberResolver.containsKey(callDisplayName)) {
                        callDisplayName = MainService.phoneNumberResolver.get(callDisplayName);
                    } else {
                        queryLdapForDisplayName(callDisplayName, R.id.screen_call_calls_item_displayname);
                    }
                }
                ViewGroup item = addItem(session, true, callDisplayName,
                        EvberenSipClient.resolveContactPhotoByNumber(session.getRemotePartyDisplayName()),
                        R.color.white);
                session.setCallView(item);
            }
            refreshItem(session.getCallView(), session, false, R.color.white);
            // While ringing, only decline and pick-up are offered. Pick-up is removed entirely
            // while the cellular line is off-hook, so the call can only be declined.
            btHangUp.setEnabled(false);
            btHangUp.setVisibility(View.INVISIBLE);
            btOptions.setEnabled(false);
            btOptions.setVisibility(View.INVISIBLE);
            btDecline.setEnabled(true);
            btDecline.setVisibility(View.VISIBLE);
            if (EvberenSipClient.getTelephonyManager().getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                btPickUp.setEnabled(false);
                btPickUp.setVisibility(View.GONE);
            } else {
                btPickUp.setEnabled(true);
                btPickUp.setVisibility(View.VISIBLE);
            }
        } else if (session.getState() == NgnInviteSession.InviteState.INCALL && !session.isLocalHeld()) {
            Log.i(TAG, "We have connected call.");
            refreshItem(session.getCallView(), session, true, R.color.green_transp);
            btDecline.setEnabled(false);
            btDecline.setVisibility(View.INVISIBLE);
            btPickUp.setEnabled(false);
            btPickUp.setVisibility(View.INVISIBLE);
            btHangUp.setEnabled(true);
            btHangUp.setVisibility(View.VISIBLE);
            btOptions.setEnabled(true);
            btOptions.setVisibility(View.VISIBLE);
            if (session.isMicrophoneMute()) {
                vMute.setBackgroundResource(R.color.brand_color);
            }
            if (EvberenSipClient.getAudioManager().isSpeakerphoneOn()) {
                vSpeaker.setBackgroundResource(R.color.brand_color);
            }
        } else if (session.getState() == NgnInviteSession.InviteState.INCALL && session.isLocalHeld()) {
            Log.i(TAG, "We have localy held call.");
            refreshItem(session.getCallView(), session, true, R.color.orange_transp);
            btDecline.setEnabled(false);
            btDecline.setVisibility(View.INVISIBLE);
            btPickUp.setEnabled(false);
            btPickUp.setVisibility(View.INVISIBLE);
            btHangUp.setEnabled(true);
            btHangUp.setVisibility(View.VISIBLE);
            btOptions.setEnabled(true);
            btOptions.setVisibility(View.VISIBLE);
            if (session.isMicrophoneMute()) {
                vMute.setBackgroundResource(R.color.brand_color);
            }
            if (EvberenSipClient.getAudioManager().isSpeakerphoneOn()) {
                vSpeaker.setBackgroundResource(R.color.brand_color);
            }
        } else if (session.getState() == NgnInviteSession.InviteState.INPROGRESS
                || session.getState() == NgnInviteSession.InviteState.EARLY_MEDIA) {
            // An outgoing call being set up gets a white row showing the trying text. Hang-up is
            // enabled, and options is shown but disabled until the call connects.
            if (session.getCallView() == null) { // when new outgoing call
                // The spinner appears only when the first general-account preferences register
                // without the tunnel, and it is not opened twice.
                if (EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1)).isRegistrationWithoutTunel()) {
                    if (proDialog == null || !proDialog.isShowing()) {
                        proDialog = ProgressDialog.show(this, "title", "");
                        proDialog.setContentView(R.layout.progress_dialog);
                    }
                }
                Log.i(TAG, "We have new outgoing call.");
                // An outgoing video or audio-video call counts as video asked for by this side, so
                // the connect event opens the video screen without a prompt.
                if (session.getMediaType() == NgnMediaType.AudioVideo || session.getMediaType() == NgnMediaType.Video) {
                    setVideoByMe(true);
                }
                callNumber = EvberenSipClient.resolveDisplayNameByNumber(session.getRemotePartyDisplayName());
                String callDisplayName = callNumber;
                if (callNumber.equals(session.getRemotePartyDisplayName())) {
                    if (MainService.phoneNumberResolver.containsKey(callDisplayName)) {
                        callDisplayName = MainService.phoneNumberResolver.get(callDisplayName);
                    } else {
                        queryLdapForDisplayName(callDisplayName, R.id.screen_call_calls_item_displayname);
                    }
                }
                ViewGroup item = addItem(session, false, callDisplayName,
                        EvberenSipClient.resolveContactPhotoByNumber(session.getRemotePartyDisplayName()),
                        R.color.white);
                session.setCallView(item);
            }
            refreshItem(session.getCallView(), session, false, R.color.white);
            btDecline.setEnabled(false);
            btDecline.setVisibility(View.INVISIBLE);
            btPickUp.setEnabled(false);
            btPickUp.setVisibility(View.INVISIBLE);
            btHangUp.setEnabled(true);
            btHangUp.setVisibility(View.VISIBLE);
            btOptions.setEnabled(false);
            btOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties the container and then reattaches each active session's stored row. Sessions without
     * a row are skipped. Since each row goes in at index 0, the last session in the list ends up
     * on top.
     */
    private void initialRendering() {
        AVSessionManager.vgCallsContainer.removeAllViews();
        for (NgnAVSession sess : AVSessionManager.getActiveSessions()) {
            if (sess.getCallView() != null) {
                addExistingItem(sess.getCallView());
            }
        }
    }

    /**
     * Hides the empty-list placeholder and detaches the row from any old parent before adding it
     * at the top. A view can only have one parent, and addView throws otherwise.
     */
    private void addExistingItem(ViewGroup vg) {
        findViewById(android.R.id.empty).setVisibility(View.GONE);
        if (vg.getParent() != null) {
            ((ViewGroup) vg.getParent()).removeView(vg);
        }
        AVSessionManager.vgCallsContainer.addView(vg, 0);
    }

    /**
     * Inflates a row without attaching it, fills it in and inserts it at the top as the selected
     * row. All other rows are greyed and their controls hidden. Tapping a row later selects it the
     * same way and redraws its session.
     */
    private ViewGroup addItem(final NgnAVSession avSession, boolean newItem, String displayName, Bitmap bm, int color) {
        findViewById(android.R.id.empty).setVisibility(View.GONE);

        final ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_call_screen_calls_item,
                AVSessionManager.vgCallsContainer, false);

        // The row id is a random value from 0 to 999. removeInactiveItems matches rows to sessions
        // by comparing this id with each session's call view id.
        viewGroup.setId(new Random().nextInt(1000));

        RelativeLayout layout = (RelativeLayout) viewGroup.findViewById(R.id.screen_call_calls_txt_layout);
        layout.setBackgroundResource(color);

        EvberenSipClient.setTypeface(viewGroup.findViewById(R.id.screen_call_calls_item_duration));

        ((RoundedImageView) viewGroup.findViewById(R.id.screen_call_calls_item_avatar)).setImageBitmap(bm);
        // For incoming rows whose name is all digits or contains "null", the session's display
        // info name replaces it when that name is non-empty. "%23" is shown as "#".
        if (newItem && (TextUtils.isDigitsOnly(displayName) || displayName.contains("null"))) {
            String displayInfoName = avSession.getDisplayInfoName();
            if (!TextUtils.isEmpty(displayInfoName)) {
                displayName = displayInfoName;
            }
        }
        ((TextView) viewGroup.findViewById(R.id.screen_call_calls_item_displayname)).setText(displayName.replace("%23", "#"));
        EvberenSipClient.setTypeface(viewGroup.findViewById(R.id.screen_call_calls_item_displayname));
        // Hold and video stay disabled until refreshItem sees the session in call.
        viewGroup.findViewById(R.id.screen_call_calls_item_holdbutton).setEnabled(false);
        viewGroup.findViewById(R.id.screen_call_calls_item_videobutton).setEnabled(false);
        // The camera and video buttons exist only when the active account has video codecs
        // enabled. Otherwise they are gone.
        if (EvberenSipClient.getAllAccountPreferences().get(EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount()).isVideoCodecsEnabled()) {
            viewGroup.findViewById(R.id.screen_call_calls_item_camerabutton).setVisibility(View.VISIBLE);
            viewGroup.findViewById(R.id.screen_call_calls_item_videobutton).setVisibility(View.VISIBLE);
        } else {
            viewGroup.findViewById(R.id.screen_call_calls_item_camerabutton).setVisibility(View.GONE);
            viewGroup.findViewById(R.id.screen_call_calls_item_videobutton).setVisibility(View.GONE);
        }

        if (newItem) {
            ((TextView) viewGroup.findViewById(R.id.screen_call_calls_item_duration)).setText(
                    getString(R.string.callincoming_textview));
        } else {
            ((TextView) viewGroup.findViewById(R.id.screen_call_calls_item_duration)).setText(
                    getString(R.string.calltrying_textview));
        }

        for (int i = 0; i < AVSessionManager.vgCallsContainer.getChildCount(); i++) {
            AVSessionManager.vgCallsContainer.getChildAt(i).setSelected(false);
            AVSessionManager.vgCallsContainer.getChildAt(i).
                    findViewById(R.id.screen_call_calls_container).setBackgroundResource(R.color.grey3);
            AVSessionManager.vgCallsContainer.getChildAt(i).
                    findViewById(R.id.screen_call_calls_item_holdbutton).setVisibility(View.GONE);
            AVSessionManager.vgCallsContainer.getChildAt(i).
                    findViewById(R.id.screen_call_calls_item_videobutton).setVisibility(View.GONE);
            AVSessionManager.vgCallsContainer.getChildAt(i).
                    findViewById(R.id.screen_call_calls_item_camerabutton).setVisibility(View.GONE);
        }
        viewGroup.findViewById(R.id.screen_call_calls_container).setBackgroundResource(R.color.brand_color);
        viewGroup.setSelected(true);

        // When the session is held, resume goes through the manager's selected call. Otherwise
        // this row's session is held directly.
        viewGroup.findViewById(R.id.screen_call_calls_item_holdbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (avSession.isLocalHeld()) {
                    AVSessionManager.resumeSelectedCall();
                } else {
                    avSession.holdCall();
                }
            }
        });
        // An audio-video call is dropped to audio. Any other media type is upgraded to audio and
        // video and marked as asked for by this side, so the media update that follows opens the
        // video screen directly.
        viewGroup.findViewById(R.id.screen_call_calls_item_videobutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (avSession.getMediaType() == NgnMediaType.AudioVideo) {
                    setVideoByMe(false);
                    avSession.updateCall(twrap_media_type_t.twrap_media_audio);
                } else {
                    setVideoByMe(true);
                    avSession.updateCall(twrap_media_type_t.twrap_media_audiovideo);
                }
            }
        });

        ImageButton camerabutton = (ImageButton) viewGroup.findViewById(R.id.screen_call_calls_item_camerabutton);
        camerabutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVideoActivity(avSession.getId());
            }
        });
        // Tapping a row greys all rows and hides their controls, highlights this row and shows its
        // controls. It then renders the session found by this row's view.
        viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < AVSessionManager.vgCallsContainer.getChildCount(); i++) {
                    AVSessionManager.vgCallsContainer.getChildAt(i).setSelected(false);
                    AVSessionManager.vgCallsContainer.getChildAt(i).
                            findViewById(R.id.screen_call_calls_container).setBackgroundResource(R.color.grey3);
                    AVSessionManager.vgCallsContainer.getChildAt(i).
                            findViewById(R.id.screen_call_calls_item_holdbutton).setVisibility(View.GONE);
                    AVSessionManager.vgCallsContainer.getChildAt(i).
                            findViewById(R.id.screen_call_calls_item_videobutton).setVisibility(View.GONE);
                    AVSessionManager.vgCallsContainer.getChildAt(i).
                            findViewById(R.id.screen_call_calls_item_camerabutton).setVisibility(View.GONE);
                }
                view.findViewById(R.id.screen_call_calls_container).setBackgroundResource(R.color.brand_color);

                view.findViewById(R.id.screen_call_calls_item_holdbutton).setVisibility(View.VISIBLE);
                view.findViewById(R.id.screen_call_calls_item_videobutton).setVisibility(View.VISIBLE);
                view.findViewById(R.id.screen_call_calls_item_camerabutton).setVisibility(View.VISIBLE);
                view.setSelected(true);
                render(AVSessionManager.getSessionByCallView((ViewGroup) view));
            }

        });

        AVSessionManager.vgCallsContainer.addView(viewGroup, 0);
        return viewGroup;
    }


    /**
     * startDuration schedules a new CustomTimerTask at once with a 1000 ms period and stores it on
     * the session. In call, hold is enabled; when not held, video is enabled and its icon shows
     * the mode it would switch to. A null item skips all view work and is returned as is.
     */
    private ViewGroup refreshItem(final ViewGroup item, NgnAVSession ngnAVSession, boolean startDuration, int color) {
        if (startDuration && item != null) {
            ngnAVSession.setTimerTask(new CustomTimerTask(item, ngnAVSession));
            timerInCall.schedule(ngnAVSession.getTimerTask(), 0, 1000);
        }
        if (ngnAVSession.getState() == NgnInviteSession.InviteState.INCALL && item != null) {
            item.findViewById(R.id.screen_call_calls_item_holdbutton).setEnabled(true);
            if (!ngnAVSession.isLocalHeld()) {
                item.findViewById(R.id.screen_call_calls_item_videobutton).setEnabled(true);
                if(ngnAVSession.getMediaType() == NgnMediaType.AudioVideo) {
                    ((ImageButton) item.findViewById(R.id.screen_call_calls_item_videobutton))
                            .setImageResource(R.drawable.icon_btn_voice);
                } else {
                    ((ImageButton) item.findViewById(R.id.screen_call_calls_item_videobutton))
                            .setImageResource(R.drawable.icon_btn_video);
                }

            }
        }
        if (item != null) {
            if (EvberenSipClient.getAllAccountPreferences().
                    get(EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount()).isVideoCodecsEnabled()) {
                // The camera button is shown only for a video or audio-video session that is in
                // call and not held by this side.
                if ((ngnAVSession.getMediaType() == NgnMediaType.Video || ngnAVSession.getMediaType() == NgnMediaType.AudioVideo)
                        && ngnAVSession.getState() == NgnInviteSession.InviteState.INCALL && !ngnAVSession.isLocalHeld()) {
                    item.findViewById(R.id.screen_call_calls_item_camerabutton).setVisibility(View.VISIBLE);
                    item.findViewById(R.id.screen_call_calls_item_camerabutton).setEnabled(true);

                } else {
                    item.findViewById(R.id.screen_call_calls_item_camerabutton).setVisibility(View.GONE);
                    item.findViewById(R.id.screen_call_calls_item_camerabutton).setEnabled(false);
                }
            }

            RelativeLayout layout = (RelativeLayout) item.findViewById(R.id.screen_call_calls_txt_layout);
            layout.setBackgroundResource(color);

        }
        return item;
    }

    /**
     * Removes each row whose id matches no active session's call view, then gives the top
     * remaining row the selected style. Any exception ends the pass silently, and the next render
     * prunes again.
     */
    private void removeInactiveItems() {
        try {
            for (int i = 0; i < AVSessionManager.vgCallsContainer.getChildCount(); i++) {
                boolean itemActive = false;
                for (NgnAVSession avSession : AVSessionManager.getActiveSessions()) {
                    if (AVSessionManager.vgCallsContainer.getChildAt(i).getId() == avSession.getCallView().getId()) {
                        itemActive = true;
                    }
                }
                if (!itemActive) {
                    AVSessionManager.vgCallsContainer.removeView(AVSessionManager.vgCallsContainer.getChildAt(i));
                    if(AVSessionManager.vgCallsContainer.getChildCount() > 0) {
                        AVSessionManager.vgCallsContainer.getChildAt(0)
                                .findViewById(R.id.screen_call_calls_container).setBackgroundResource(R.color.brand_color);
                        AVSessionManager.vgCallsContainer.getChildAt(0).findViewById(R.id.screen_call_calls_item_holdbutton)
                                .setVisibility(View.VISIBLE);
                        AVSessionManager.vgCallsContainer.getChildAt(0).findViewById(R.id.screen_call_calls_item_videobutton)
                                .setVisibility(View.VISIBLE);
                        AVSessionManager.vgCallsContainer.getChildAt(0).findViewById(R.id.screen_call_calls_item_camerabutton)
                                .setVisibility(View.VISIBLE);
                        AVSessionManager.vgCallsContainer.getChildAt(0).setSelected(true);
                    }

                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Builds the untitled DTMF dialog with the dialpad layout and wires its keys. Its dismiss
     * listener turns the dialpad marker white again. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_DTMF_ID:
                dialog = new Dialog(this);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_dialpad);
                dtmfNumberTextView = (TextView) dialog.findViewById(R.id.dtmf_number);
                setDialerButtons(dialog);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        vDialpad.setBackgroundResource(R.color.white);
                    }
                });
                break;
            default:
                dialog = null;

        }
        return dialog;
    }

    /**
     * Runs on the timer thread every second. It works out the time elapsed since the session's
     * start time and posts the text to the UI thread. For example, 3,723,000 ms is 3723 s, shown
     * as "1:02:03".
     */
    private class CustomTimerTask extends TimerTask {
        TextView durationView;
        private final SimpleDateFormat durationTimerFormat = new SimpleDateFormat("H:mm:ss", Locale.getDefault());
        private NgnAVSession ngnAVSession;

        public CustomTimerTask(ViewGroup callView, NgnAVSession ngnAVSession) {
            this.ngnAVSession = ngnAVSession;
            durationView = (TextView) callView.findViewById(R.id.screen_call_calls_item_duration);
        }

        @Override
        public void run() {
            // The duration view comes from the row given at construction and is null if that row
            // has no duration field, in which case nothing is posted.
            if (durationView != null) {
                final long elapsedTimeInMs = new Date().getTime() - ngnAVSession.getStartTime();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        durationView.setText(
                                DateUtils.formatElapsedTime(elapsedTimeInMs / 1000));
                    }
                });
            }
        }
    }

    /**
     * Every key gets the same steps: the app typeface, its tag, the shared onDialerClick listener,
     * the digit, and its letters under it. Star and sharp draw their symbol in the serif face.
     */
    private void setDialerButtons(Dialog dialog) {

        View viewDialerButton1 = dialog.findViewById(R.id.view_dialer_buttons_1);
        EvberenSipClient.setTypeface(viewDialerButton1.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton1.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton1.setTag(TAG_1);
        viewDialerButton1.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton1.findViewById(R.id.view_dialer_button_text_textView_num)).setText("1");
        ((TextView) viewDialerButton1.findViewById(R.id.view_dialer_button_text_textView_text)).setText("");

        View viewDialerButton2 = dialog.findViewById(R.id.view_dialer_buttons_2);
        EvberenSipClient.setTypeface(viewDialerButton2.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton2.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton2.setTag(TAG_2);
        viewDialerButton2.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton2.findViewById(R.id.view_dialer_button_text_textView_num)).setText("2");
        ((TextView) viewDialerButton2.findViewById(R.id.view_dialer_button_text_textView_text)).setText("ABC");

        View viewDialerButton3 = dialog.findViewById(R.id.view_dialer_buttons_3);
        EvberenSipClient.setTypeface(viewDialerButton3.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton3.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton3.setTag(TAG_3);
        viewDialerButton3.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton3.findViewById(R.id.view_dialer_button_text_textView_num)).setText("3");
        ((TextView) viewDialerButton3.findViewById(R.id.view_dialer_button_text_textView_text)).setText("DEF");

        View viewDialerButton4 = dialog.findViewById(R.id.view_dialer_buttons_4);
        EvberenSipClient.setTypeface(viewDialerButton4.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton4.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton4.setTag(TAG_4);
        viewDialerButton4.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton4.findViewById(R.id.view_dialer_button_text_textView_num)).setText("4");
        ((TextView) viewDialerButton4.findViewById(R.id.view_dialer_button_text_textView_text)).setText("GHI");

        View viewDialerButton5 = dialog.findViewById(R.id.view_dialer_buttons_5);
        EvberenSipClient.setTypeface(viewDialerButton5.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton5.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton5.setTag(TAG_5);
        viewDialerButton5.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton5.findViewById(R.id.view_dialer_button_text_textView_num)).setText("5");
        ((TextView) viewDialerButton5.findViewById(R.id.view_dialer_button_text_textView_text)).setText("JKL");

        View viewDialerButton6 = dialog.findViewById(R.id.view_dialer_buttons_6);
        EvberenSipClient.setTypeface(viewDialerButton6.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton6.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton6.setTag(TAG_6);
        viewDialerButton6.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton6.findViewById(R.id.view_dialer_button_text_textView_num)).setText("6");
        ((TextView) viewDialerButton6.findViewById(R.id.view_dialer_button_text_textView_text)).setText("MNO");

        View viewDialerButton7 = dialog.findViewById(R.id.view_dialer_buttons_7);
        EvberenSipClient.setTypeface(viewDialerButton7.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton7.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton7.setTag(TAG_7);
        viewDialerButton7.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton7.findViewById(R.id.view_dialer_button_text_textView_num)).setText("7");
        ((TextView) viewDialerButton7.findViewById(R.id.view_dialer_button_text_textView_text)).setText("PQRS");

        View viewDialerButton8 = dialog.findViewById(R.id.view_dialer_buttons_8);
        EvberenSipClient.setTypeface(viewDialerButton8.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton8.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton8.setTag(TAG_8);
        viewDialerButton8.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton8.findViewById(R.id.view_dialer_button_text_textView_num)).setText("8");
        ((TextView) viewDialerButton8.findViewById(R.id.view_dialer_button_text_textView_text)).setText("TUV");

        View viewDialerButton9 = dialog.findViewById(R.id.view_dialer_buttons_9);
        EvberenSipClient.setTypeface(viewDialerButton9.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton9.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton9.setTag(TAG_9);
        viewDialerButton9.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton9.findViewById(R.id.view_dialer_button_text_textView_num)).setText("9");
        ((TextView) viewDialerButton9.findViewById(R.id.view_dialer_button_text_textView_text)).setText("WXYZ");

        View viewDialerButtonStar = dialog.findViewById(R.id.view_dialer_buttons_star);
        EvberenSipClient.setTypeface(viewDialerButtonStar.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButtonStar.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButtonStar.setTag(TAG_STAR);
        viewDialerButtonStar.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButtonStar.findViewById(R.id.view_dialer_button_text_textView_num)).setTypeface(Typeface.SERIF, Typeface.NORMAL);
        ((TextView) viewDialerButtonStar.findViewById(R.id.view_dialer_button_text_textView_num)).setText("*");
        ((TextView) viewDialerButtonStar.findViewById(R.id.view_dialer_button_text_textView_text)).setText("");

        View viewDialerButton0 = dialog.findViewById(R.id.view_dialer_buttons_0);
        EvberenSipClient.setTypeface(viewDialerButton0.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButton0.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButton0.setTag(TAG_0);
        viewDialerButton0.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButton0.findViewById(R.id.view_dialer_button_text_textView_num)).setText("0");
        ((TextView) viewDialerButton0.findViewById(R.id.view_dialer_button_text_textView_text)).setText("+");

        View viewDialerButtonSharp = dialog.findViewById(R.id.view_dialer_buttons_sharp);
        EvberenSipClient.setTypeface(viewDialerButtonSharp.findViewById(R.id.view_dialer_button_text_textView_num));
        EvberenSipClient.setTypeface(viewDialerButtonSharp.findViewById(R.id.view_dialer_button_text_textView_text));
        viewDialerButtonSharp.setTag(TAG_SHARP);
        viewDialerButtonSharp.setOnClickListener(onDialerClick);
        ((TextView) viewDialerButtonSharp.findViewById(R.id.view_dialer_button_text_textView_num)).setTypeface(Typeface.SERIF, Typeface.NORMAL);
        ((TextView) viewDialerButtonSharp.findViewById(R.id.view_dialer_button_text_textView_num)).setText("#");
        ((TextView) viewDialerButtonSharp.findViewById(R.id.view_dialer_button_text_textView_text)).setText("");

    }

    /**
     * The tag is parsed back to an int, with -1 if it cannot be read, and sent as DTMF on the
     * connected session. The shown text is "*" for 10, "#" for 11, and otherwise the tag itself;
     * for example, tag 7 shows "7".
     */
    private final View.OnClickListener onDialerClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            int tag = NgnStringUtils.parseInt(view.getTag().toString(), -1);
            engine.sendDTMF(AVSessionManager.getConnectedSession(), tag);
            String val;
            if (tag == TAG_STAR) {
                val = "*";
            } else if (tag == TAG_SHARP) {
                val = "#";
            } else {
                val = view.getTag().toString();
            }
            dtmfNumberTextView.setText(dtmfNumberTextView.getText() + val);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from a screen launched with action 1007 ends the wake-lock pause. The
        // extra defaults to 1000 so that other results are ignored. A picker closed with no
        // result intent (its Exit item) ends the pause too.
        if (wakeLockWait && (data == null || data.getIntExtra("action", Constants.ACTION_NONE) == Constants.ACTION_SHOW_PHONE)) {
            wakeLockWait(false);
        }
        // A successful one-number pick turns the first number into a SIP URI, stores it in
        // transferUri and transfers the selected call. Missing extras or a missing list do
        // nothing.
        if (requestCode == Constants.GET_ONE_NUMBER_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data.getExtras() != null) {
                List<String> phoneNumbersList = data.getExtras().getStringArrayList(Constants.NUMBERS_SEND);
                if (phoneNumbersList != null) {
                    transferUri = NgnUriUtils.makeValidSipUri(phoneNumbersList.get(0));
                    AVSessionManager.transferSelectedCall(transferUri);
                }
            }
        }
    }

    private void notifyMissedCall() {
        if (engine.getLastHistoryEvent().getStatus() == NgnHistoryEvent.StatusType.Missed) {
            String displayName = MainService.phoneNumberResolver.get(engine.getLastHistoryEvent().getDisplayName());
            if (TextUtils.isEmpty(displayName)) {
                displayName = engine.getLastHistoryEvent().getDisplayName();
            }
            engine.showMCNotif(R.drawable.stat_notify_missed_call, getString(R.string.missedcall_notification) + ": "
                    + displayName);
        }
    }

    /**
     * Opens the video call screen for the given session id.
     */
    private void startVideoActivity(long sessionId) {
        Intent intent = new Intent();
        intent.setClass(EvberenSipClient.getContext(), VideoCallScreenActivity.class);
        intent.putExtra(Constants.CALL_SESSION_ID, sessionId);
        startActivity(intent);
    }

    /**
     * On connect or media update of a video session, speakerphone is switched on. The video screen
     * opens directly if this side asked for video; otherwise a dialog that cannot be cancelled
     * asks first, and "no" just closes it. videoByMe is reset so the next change made by the
     * remote side asks again.
     */
    private void startVideoActivity(final NgnAVSession session, NgnInviteEventTypes eventTypes) {
        if ((eventTypes == NgnInviteEventTypes.MEDIA_UPDATED || eventTypes == NgnInviteEventTypes.CONNECTED)
                && (session.getMediaType() == NgnMediaType.AudioVideo || session.getMediaType() == NgnMediaType.Video)) {
            EvberenSipClient.getAudioManager().setSpeakerphoneOn(true);
            if (isVideoByMe()) {
                startVideoActivity(session.getId());
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.videocalldialogtitle))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.videocalldialogyes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startVideoActivity(session.getId());
                                    }
                                })
                        .setNegativeButton(getString(R.string.videocalldialogno), null)
                        .show();
            }
            setVideoByMe(false);
        }
    }

    /**
     * Compares the display's pixel width and height. Width below height is portrait, and anything
     * else, square included, is landscape.
     */
    private int getScreenOrientation() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int orientation;

        if (dm.widthPixels < dm.heightPixels) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    /**
     * Runs on a new thread. It searches LDAP by phone number and uses the first entry's first,
     * middle and last name fields, as named in the general account. A non-empty result is cached
     * in phoneNumberResolver, so later renders skip the lookup, and the text view is updated on
     * the UI thread. A null filter does nothing.
     */
    public void queryLdapForDisplayName(final String phoneNumber, final int textViewId) {
        new Thread() {
            @Override
            public void run() {
                GeneralAccount genAcc = EvberenSipClient.getGeneralAccountPreferences(
                        GeneralAccount.getPreferencesTag(1));
                Filter filter = LdapMain.createLdapFilter(phoneNumber, LdapMain.SEARCH_BY_PHONE_NUMBER);
                if (filter != null) {
                    boolean isRcsEnabled = EvberenSipClient.getActiveSipAccount().isRcsEnabled();
                    MenuItem chatBtn = optionsMenu.getMenu().findItem(R.id.send_message);
                    SearchResult searchResult = LdapMain.getInstance().search(filter, 1, false);
                    if ((searchResult != null) && (searchResult.getSearchEntries() != null)
                            && (searchResult.getSearchEntries().size() > 0)) {
                        // With RCS on, the chat item is shown when the number is found in the
                        // directory and hidden when it is not.
                        if (isRcsEnabled) {
                            chatBtn.setVisible(true);
                        }
                        final String firstName = searchResult
                                .getSearchEntries().get(0)
                                .getAttributeValue(genAcc.getLdapFirstNameField());
                        final String lastName = searchResult
                                .getSearchEntries().get(0)
                                .getAttributeValue(genAcc.getLdapLastNameField());
                        final String middleName = searchResult
                                .getSearchEntries().get(0)
                                .getAttributeValue(genAcc.getLdapMiddleNameField());
                        final String displayName = StringUtils.glue(firstName, middleName,
                                lastName);
                        if (!TextUtils.isEmpty(displayName)) {
                            MainService.phoneNumberResolver.put(phoneNumber, displayName);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView textView = (TextView) findViewById(textViewId);
                                if (textView != null) {
                                    textView.setText(displayName);
                                }
                            }
                        });
                    } else {
                        if (isRcsEnabled) {
                            chatBtn.setVisible(false);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Replaces the whole content view with the messages fragment for callNumber and adds it to the
     * back stack, so back returns to the call screen. The name comes from the first display-name
     * view found.
     */
    private void showChatFragment() {
        String callDisplayName = ((TextView) findViewById(R.id.screen_call_calls_item_displayname))
                .getText().toString().trim();
        MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment
                .newInstance(callNumber, callDisplayName, Constants.INSTANT_MESSAGE,
                        0, true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, messagesScreenFragment, "messages_screen_fragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Transfer pauses the wake lock and opens the picker for one number. Add call pauses it, holds
     * the active call and brings MainActivity to the dial pad with the pause flag. UICC sends the
     * request for the active account and shows a toast. Chat opens the messages fragment. Other
     * items are not consumed.
     */
    private PopupMenu.OnMenuItemClickListener optionsMenuSelect = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean consumed = true;
            switch (item.getItemId()) {
                case R.id.call_transfer: {
                    wakeLockWait(true);
                    Intent intent = new Intent(EvberenSipClient.getContext(),
                            ChooseContactNumbersActivity.class);
                    intent.putExtra(Constants.NUMBER_ONE, true);
                    intent.putExtra("action", Constants.ACTION_SHOW_PHONE);
                    startActivityForResult(intent, Constants.GET_ONE_NUMBER_REQUEST);
                    break;
                }
                case R.id.addcall: {
                    wakeLockWait(true);
                    AVSessionManager.holdActiveCall();
                    Intent makeCallIntent = new Intent(CallScreenActivity.this, MainActivity.class);
                    makeCallIntent.putExtra("action", Constants.ACTION_SHOW_PHONE);
                    makeCallIntent.putExtra("wakeLockWait", wakeLockWait);
                    makeCallIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(makeCallIntent);
                    break;
                }
                case R.id.activate_uicc: {
                    int accountID = EvberenSipClient.getGeneralAccountPreferences(
                            GeneralAccount.getPreferencesTag(1))
                            .getActiveSipAccount();
                    UserInitCallContinuity.sendUicc(
                            EvberenSipClient.getAllAccountPreferences().get(accountID),
                            accountID);
                    Toast.makeText(CallScreenActivity.this, R.string.uicc_activated,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case R.id.send_message:
                    showChatFragment();
                    break;
                default: {
                    consumed = false;
                    break;
                }
            }
            return consumed;
        }
    };

    /**
     * Unless paused, each change in reading moves the lock: 0 releases it and any other value
     * acquires it. A repeated reading does nothing. The reading is stored even while paused, so
     * only a new change acts once the pause ends.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.i(TAG, "sensor changed:" + event.values[0]);
        try {
            float currentProximityValue = event.values[0];
            if (!wakeLockWait && (currentProximityValue != previousProximityValue)) {
                if (currentProximityValue == 0) {
                    wakeLockRelease();
                } else {
                    wakeLockAcquire();
                }
            }
            previousProximityValue = currentProximityValue;
        } catch (NullPointerException npe) {
        } catch (Throwable t) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Listens at the fastest rate for the default proximity sensor and returns whether the
     * listener was registered.
     */
    public boolean registerProximityListener() {
        boolean result = sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_FASTEST);
        return result;
    }

    /**
     * Releases only a lock that exists and is held, so repeated calls are harmless.
     */
    private void wakeLockRelease() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Acquires only a lock that exists and is not yet held, so the lock is never acquired twice
     * here.
     */
    private void wakeLockAcquire() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Sets the pause flag first, so onSensorChanged ignores readings from then on. It then
     * releases the lock for a pause and acquires it again when the pause ends.
     */
    private void wakeLockWait(boolean wait) {
        wakeLockWait = wait;
        try {
            if (wakeLockWait) {
                wakeLockRelease();
            } else {
                wakeLockAcquire();
            }
        } catch (NullPointerException npe) {
        } catch (Throwable t) {
        }
    }

    /**
     * Releases the lock before removing the listener, so the screen is not left off. Any error is
     * only logged.
     */
    public void unregisterProximityListener() {
        try {
            wakeLockRelease();
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        } catch (Throwable t) {
            Log.w(TAG, t.getMessage(), t);
        }
    }

    public boolean isVideoByMe() {
        return videoByMe;
    }

    public void setVideoByMe(boolean videoByMe) {
        this.videoByMe = videoByMe;
    }

    /**
     * Shows the no-network alert. It switches only when the first account registers without the
     * tunnel and has a non-empty backup tunnel IP. The switch runs on its own thread because it
     * touches the database, the network and the engine.
     */
    private void switchToTunnel() {
        CroutonNotification.getInstance().showCroutonMessage(EvberenSipClient.getContext().
                getString(R.string.no_network), Style.ALERT);
        final List<Account> accountsList = EvberenSipClient.getAllAccountPreferences();
        if (accountsList.get(0).isRegistrationWithoutTunel()
                && !accountsList.get(0).getTsmTunelIpBackup().equals("")) {
            Thread one = new Thread() {
                public void run() {
                    try {
                        preformSwitchingToTunnel(accountsList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            one.start();
        }
    }

    /**
     * Adds the current SSID to the failure list and copies the backup tunnel IP into the general
     * and first accounts. It turns the tunnel on and sets realm and registrar to the trimmed
     * tunnel server IP, then stores the public IP. Both preference sets are saved before the
     * engine restarts and registers every account again.
     */
    private void preformSwitchingToTunnel(List<Account> accountsList) {
        Log.i(TAG, "Switch to tsm tunnel registration");

        String ssid = EvberenSipClient.getNetworkSSID();
        DbAdapter dbHelper = new DbAdapter();
        dbHelper.open();
        dbHelper.insertNetworkInFailureList(ssid);
        dbHelper.close();

        GeneralAccount genAcc = EvberenSipClient.getGeneralAccountPreferences();

        String realm = genAcc.getTsmTunelServerIp();
        genAcc.setTsmTunelIp(accountsList.get(0).getTsmTunelIpBackup());
        genAcc.setTsmTunelEnabled(true);
        genAcc.setRegistrationWithoutTunel(false);
        accountsList.get(0).setTsmTunelIp(accountsList.get(0).getTsmTunelIpBackup());
        accountsList.get(0).setTsmTunelEnabled(true);

        genAcc.setSipRealm(realm.trim());
        genAcc.setSipRegistrar(realm.trim());
        accountsList.get(0).setSipRealm(realm.trim());
        accountsList.get(0).setSipRegistrar(realm.trim());
        SyncPublicIp s = new SyncPublicIp();
        String publicIp = s.obtainPublicIp();
        genAcc.setPublicIp(publicIp);

        EvberenSipClient.saveGeneralAccountPreferences(genAcc,
                GeneralAccount.getPreferencesTag(1));
        EvberenSipClient.saveAllAccountPreferences(accountsList);

        engine.stop();
        engine.start();
        engine.sendMultipleRegister();

    }

}
