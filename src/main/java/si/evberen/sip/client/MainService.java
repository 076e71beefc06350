/*
 * Runs in the background for as long as the SIP client is active, turning SIP stack broadcasts
 * into app behaviour. Registration events update the stored accounts and the status notification.
 * Messages are stored and announced, incoming calls open the call screen and ring, and
 * subscription notifications go to the presence and feature handlers. A worker thread checks every
 * five seconds and, when the device is online but unregistered, rebuilds the first account's
 * tunnel or direct settings and restarts the engine. The static phoneNumberResolver map is filled
 * from call display info, history, contacts and LDAP lookups, and is read when building
 * notifications. onCreate registers both receivers, starts the worker and observes history;
 * onDestroy undoes these and stops the worker by clearing serviceRunning.
 */
package si.evberen.sip.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnMsrpEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.fenvavia.ngn.utils.NgnUriUtils;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.http.SyncPublicIp;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.session.Notify;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.util.Ussd;

/**
 * A started-only service that also observes the history service, so it can resolve names and raise
 * missed-call notifications when history changes.
 */
public class MainService extends Service implements Observer {

    private final static String TAG = MainService.class.getCanonicalName();
    /**
     * Shared Engine singleton, taken once at construction and used by both receivers, the worker
     * thread and the history callbacks.
     */
    private final Engine engine;
    private BroadcastReceiver sipReceiver;
    private BroadcastReceiver connReceiver;
    /**
     * Created in onCreate with screen-bright, acquire-causes-wakeup and on-after-release flags, so
     * acquiring it turns the screen on for an incoming call; released in onDestroy only if still
     * held.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private WifiManager wifiManager;
    private Vibrator vibrator;
    /**
     * Static and written only by connReceiver with the latest connectivity broadcast; the
     * registration handler reads its type name to choose between Wi-Fi and mobile notification
     * text.
     */
    public static NetworkInfo currentNetworkInfo;
    /**
     * Volatile because regThread reads it in its loop while the main thread sets it in onCreate
     * and onDestroy; setting it false makes the loop exit after its current sleep.
     */
    private volatile boolean serviceRunning = false;
    private byte sameCallIdCount = 0;
    private String previousCallId;
    /**
     * Opened in onCreate and closed in onDestroy; the messaging handler uses it to look up chat
     * threads and store incoming messages.
     */
    private DbAdapter dbAdapter;
    /**
     * Broadcast after an incoming message has been stored, with the message type under
     * Constants.CHAT_TYPE, so open screens can refresh.
     */
    public static final String CUSTOM_INTENT_SMSGET = "si.evberen.sip.smsget";
    /**
     * Broadcast when the stack reports a message as sent, again carrying the message type under
     * Constants.CHAT_TYPE.
     */
    public static final String CUSTOM_INTENT_SMSOK = "si.evberen.sip.smsok";

    /**
     * Maps a number or display name to a human-readable name; a synchronized Hashtable because it
     * is written from the receiver and from background lookup threads; cleared in onDestroy.
     */
    public static Hashtable<String, String> phoneNumberResolver = new Hashtable<String, String>();
    public static ArrayMap<String, String> avatarResolver = new ArrayMap<>();

    public MainService() {
        engine = Engine.getInstance();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not offered; the service is only started, and other components reach it
        // through static state and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Creating MainService...");
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        serviceRunning = true;
        // Held open for the service's whole life rather than per message, so each incoming message
        // can be written without reopening the database.
        dbAdapter = new DbAdapter();
        dbAdapter.open();

        // Paired with releasePowerLock at the end of onDestroy.
        EvberenSipClient.acquirePowerLock();
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only built when no lock exists yet, so a second onCreate on the same instance keeps the
        // existing lock.
        if ((pm != null) && (wakeLock == null)) {
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        }

        // One receiver handles registration, messaging, invite and subscription actions; messaging
        // and invite form one if/else chain, while registration and subscription are separate ifs
        // checked for every intent.
        sipReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                GeneralAccount tempGeneralAccount = null;

                // Loaded on every broadcast; only the messaging branch uses it, to tell whether
                // USSD numbers are configured.
                tempGeneralAccount = EvberenSipClient.getGeneralAccountPreferences();

                if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                    final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        Log.e(TAG, "Invalid event args");
                        return;
                    }
                    // Account preferences are loaded, their registered flags changed, and the list
                    // saved back after the switch for every registration event type, including
                    // unmatched ones.
                    List<Account> accountCollection = EvberenSipClient.getAllAccountPreferences();
                    switch (args.getEventType()) {
                        // Every state other than success marks all accounts unregistered; the
                        // offline notification appears only when the engine reports none of its
                        // SIP services registered, so one service failing while another stays up
                        // keeps the current notification.
                        case REGISTRATION_NOK:
                        case REGISTRATION_INPROGRESS:
                        case UNREGISTRATION_INPROGRESS:
                        case UNREGISTRATION_OK:
                        case UNREGISTRATION_NOK:
                            for (Account account : accountCollection) {
                                account.setAccountRegistered(false);
                            }

                            if (!Engine.getInstance().isRegisteredCollection()) {
                                engine.showAppNotif(R.drawable.presence_offline, getString(R.string.offline));
                            }
                            break;

                        // A successful registration marks every stored account registered and
                        // shows the online notification, worded for Wi-Fi or mobile from the last
                        // connectivity broadcast.
                        case REGISTRATION_OK:

                            for (INgnSipService sipService : engine.getSipServiceCollection()) {
                                if (!sipService.isRegistered()) {
                                    break;
                                }
                            }

                            for (Account account : accountCollection) {
                                account.setAccountRegistered(true);
                            }
                            if (currentNetworkInfo.getTypeName().equals("WIFI")) {
                                engine.showAppNotif(R.drawable.presence_online, getString(R.string.wifi_notification));
                            } else {
                                engine.showAppNotif(R.drawable.presence_online, getString(R.string.mobile_notification));
                            }

                            // Clears the tunnel-reset flag once registration succeeds, so the rest
                            // of the app sees the reset as finished.
                            if (EvberenSipClient.resetingTunelInProcess()) {
                                EvberenSipClient.setResetingTunelInProcess(false);
                            }
                            // Removes any on-screen croutons, such as connection warnings, now
                            // that the client is registered.
                            Crouton.cancelAllCroutons();
                            break;

                        default:
                            break;
                    }

                    EvberenSipClient.saveAllAccountPreferences(accountCollection);
                }

                if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {
                    final NgnMessagingEventArgs args = intent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        Log.e(TAG, "Invalid event args");
                        return;
                    }

                    // Sender and recipient are normalised with validateNumber so they can be
                    // compared with stored account user names and thread keys.
                    String from = engine.validateNumber(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY));
                    String to = engine.validateNumber(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_RECEIVE_PARTY));
                    // The USSD check runs only when both the balance and the remaining-minutes
                    // numbers are configured; a message recognised as a USSD reply is consumed
                    // here and never stored or announced.
                    if (!TextUtils.isEmpty(tempGeneralAccount.getBalanceNumber()) && !TextUtils.isEmpty(tempGeneralAccount.getRemainingMinutesNumber())) {
                        boolean ussdMessage = Ussd.getInstance().isUssdMessage(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY).trim(), new String(args.getPayload()));
                        if (ussdMessage) {
                            return;
                        }
                    }
                    // Content type picks the message kind: 1 for 3GPP SMS, 2 for plain text (RCS),
                    // 0 for anything else; 0 matches no case in the enable check, so such incoming
                    // messages are dropped.
                    int type = 0;

                    switch (args.getContentType()) {
                        case "application/vnd.3gpp.sms":
                            type = 1;
                            break;
                        case "text/plain":
                            type = 2;
                            break;
                    }

                    switch (args.getEventType()) {

                        case INCOMING:

                            List<Account> accountCollection = EvberenSipClient.getAllAccountPreferences();

                            // Finds the account addressed by the message. The loop does not stop
                            // at a match, so if two accounts share a user name the later index
                            // wins; with no match the known user names are logged and the message
                            // is dropped.
                            int accNum = -1;
                            for (int i = 0; i < accountCollection.size(); i++) {
                                if (accountCollection.get(i).getUserName().equals(to)) {
                                    accNum = i;
                                }
                            }
                            if (accNum == -1) {
                                Log.i(TAG, "Failed to get Number. Sent to: " + to);
                                for (int i = 0; i < accountCollection.size(); i++) {
                                    Log.i(TAG, "Numbers: " + accountCollection.get(i).getUserName());
                                }
                                return;
                            }

                            // The message is kept only if the addressed account has the matching
                            // feature enabled: SMS for type 1, RCS for type 2.
                            boolean proceed = false;
                            switch (type) {
                                case 1:
                                    proceed = accountCollection.get(accNum).isSmsEnabled();
                                    break;
                                case 2:
                                    proceed = accountCollection.get(accNum).isRcsEnabled();
                                    break;
                            }
                            if (proceed) {

                                ArrayList<String> contactNumbers;
                                ArrayList<String> contactNames;
                                String contactName;

                                // The sender field may hold several numbers; they are split,
                                // turned into names and joined, and more than one number makes the
                                // thread a group (isGroup 1).
                                contactNumbers = StringUtils.GetArrayFromString(from);
                                contactNames = StringUtils.GetArrayNamesFromUris(contactNumbers);
                                contactName = StringUtils.GetStringFromArray(contactNames);
                                String content = new String(args.getPayload());

                                int isGroup;
                                if (contactNumbers.size() > 1) {
                                    isGroup = 1;
                                } else {
                                    isGroup = 0;
                                }

                                // An existing thread for the same sender, type and group flag
                                // supplies its chat id, so the message lands in that conversation;
                                // otherwise a new random int id starts a new thread.
                                int chatId = 0;
                                Cursor cur = dbAdapter.fetchThreadIdentify(from, type, isGroup);
                                if (cur != null && cur.moveToFirst()) {
                                    chatId = cur.getInt(cur.getColumnIndex(DbAdapter.KEY_CHAT_ID));
                                    Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|INCOMING: " + String.valueOf(chatId));
                                } else if (chatId == 0) {
                                    Random num = new Random();
                                    chatId = num.nextInt();
                                    Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|INCOMING: " + String.valueOf(chatId));
                                }

                                // The cursor is closed whether or not a row was found, before the
                                // insert below.
                                if (cur != null) {
                                    cur.close();
                                }
                                // Stored as "incoming-fresh" with the joined name used for both
                                // name columns and the raw sender string as the address.
                                dbAdapter.createEntry(chatId, contactName, from, contactName, type, "incoming-fresh", content, 0);
                                EvberenSipClient.vibrateNotification();

                                // The notification prefers a resolved full name for the sender;
                                // for example, a map entry for "041123456" shows that name, and
                                // otherwise the number itself is shown.
                                String fullContactName = phoneNumberResolver.get(contactName);
                                String notificationText = null;
                                if (TextUtils.isEmpty(fullContactName)) {
                                    notificationText = getString(R.string.new_msg_opt) + ": " + contactName;
                                } else {
                                    notificationText = getString(R.string.new_msg_opt) + ": " + fullContactName;
                                }

                                engine.showSMSNotif(android.R.drawable.stat_notify_chat, notificationText, type);
                                Intent iGet = new Intent();
                                iGet.putExtra(Constants.CHAT_TYPE, type);
                                iGet.setAction(CUSTOM_INTENT_SMSGET);
                                context.sendBroadcast(iGet);
                            }
                            break;

                        // The stack confirmed delivery to the server; screens listening for
                        // CUSTOM_INTENT_SMSOK update the message state for this type.
                        case SUCCESS:

                            // Broadcast intent
                            Intent iOk = new Intent();
                            iOk.putExtra(Constants.CHAT_TYPE, type);
                            iOk.setAction(CUSTOM_INTENT_SMSOK);
                            context.sendBroadcast(iOk);
                            Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|SUCCESS: " + args.getPhrase());
                            break;
                        case OUTGOING:

                            Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|OUTGOING: " + args.getPhrase());
                            break;
                        // Sending failed: the user gets a long toast and the failure phrase is
                        // reported through HockeyApp.
                        case FAILURE:

                            Toast.makeText(MainService.this, getString(R.string.message_not_sent), Toast.LENGTH_LONG).show();
                            Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|FAILURE: " + args.getPhrase());

                            HockeyApp.sendMessageFailure("FAILURE", args.getPhrase());
                            break;
                        default:

                            Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|default: " + args.getPhrase());
                            break;
                    }

                } else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                    final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        Log.d(TAG, "Invalid event args");
                        return;
                    }

                    final NgnMediaType mediaType = args.getMediaType();
                    switch (args.getEventType()) {
                        // The response code is read from the "sipCode" extra and defaults to 0; an
                        // error message is shown only when the session belongs to a USSD call.
                        case SIP_RESPONSE:
                            final NgnAVSession session = NgnAVSession.getSession(args.getSessionId());
                            short responseCode = intent.getShortExtra("sipCode", (short) 0);
                            String phrase = "";
                            if (session != null) {
                                boolean ussdCall = Ussd.getInstance().testUssdCall(session.getRemotePartyUri());
                                if (ussdCall) {
                                    phrase = args.getPhrase();

                                    Ussd.getInstance().showErrorMessage(phrase, responseCode);
                                }
                            }
                            break;
                        // Incoming audio/video call. With Do Not Disturb on and PBX mode off, the
                        // call is hung up at once and nothing else runs.
                        case INCOMING: {

                            Log.i(TAG, "incoming");
                            // Audio/Video
                            if (NgnMediaType.isAudioVideoType(mediaType)) {

                                List<Account> accountCollection = EvberenSipClient.getAllAccountPreferences();

                                final NgnAVSession avSession = NgnAVSession.getSession(args.getSessionId());
                                if (avSession != null) {
                                    if (!EvberenSipClient.isAccountPbxEnabled() && EvberenSipClient.isDoNotDisturbEnabled()) {
                                        avSession.hangUpCall();
                                        return;
                                    } else {
                                        engine.showAVCallNotif(R.drawable.stat_sys_phone_call, getString(R.string.inacall_notification));
                                        // Capacity rule: more than two active sessions, or exactly
                                        // two incoming ones, rejects the new call. For example,
                                        // aSCount 3 hangs up, while aSCount 2 with iSCount 1 rings
                                        // as a waiting call.
                                        final int aSCount = AVSessionManager.getNumberOfActiveSessions();
                                        int iSCount = AVSessionManager.getNumberOfIncomingSessions();
                                        if (aSCount <= 2) {
                                            if (iSCount != 2) {

                                                // When the caller's display info differs from the
                                                // number, it is cached so later notifications and
                                                // history show the name.
                                                String number = NgnUriUtils.getDisplayName(avSession.getRemotePartyUri());
                                                String displayInfo = avSession.getDisplayInfoName();

                                                if (!TextUtils.isEmpty(displayInfo) && !TextUtils.isEmpty(number)) {
                                                    if (!number.equals(displayInfo)) {
                                                        phoneNumberResolver.put(number, avSession.getDisplayInfoName());
                                                    }
                                                }

                                                // NEW_TASK is required to start an activity from a
                                                // service context, and SINGLE_TOP reuses an existing
                                                // call screen; the flags are distinct bits, so
                                                // adding them equals OR-ing them.
                                                Intent i = new Intent(context, CallScreenActivity.class);

                                                i.putExtra(Constants.CALL_SESSION_ID, avSession.getId());
                                                i.putExtra(Constants.CALL_TYPE, Constants.NEW_INCOMING_CALL);
                                                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(i);

                                                // Lights the screen for at most 10 seconds so the
                                                // call screen is visible; skipped if the lock is
                                                // already held.
                                                if ((wakeLock != null) && !wakeLock.isHeld()) {
                                                    wakeLock.acquire(10 * 1000);
                                                }

                                                // Rings only while the GSM phone is idle, so a
                                                // cellular call is not interrupted. A second active
                                                // session gets the call-waiting tone; a lone call
                                                // gets the full ringtone plus vibration.
                                                if (EvberenSipClient.getTelephonyManager().getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                                    if (aSCount > 1) {
                                                        engine.getSoundService().startCallWaitingRingTone();
                                                    } else {
                                                        engine.getSoundService().startRingTone();
                                                        EvberenSipClient.vibrateOn();
                                                    }
                                                }
                                            } else {
                                                avSession.hangUpCall();
                                            }
                                        } else {
                                            avSession.hangUpCall();
                                        }
                                    }

                                } else {
                                    Log.e(TAG, String.format("Failed to find session with id=%s", args.getSessionId()));
                                }
                                // FileTransfer
                            } else if (NgnMediaType.isFileTransfer(mediaType)
                                    ) {
                                // File transfer and chat invites only wake the device briefly;
                                // they do not ring or open a screen.
                                if ((wakeLock != null) && !wakeLock.isHeld()) {
                                    wakeLock.acquire(10);
                                }

                                // Chat
                            } else if (NgnMediaType.isChat(mediaType)) {
                                if ((wakeLock != null) && !wakeLock.isHeld()) {
                                    wakeLock.acquire(10);
                                }
                            }
                            break;
                        }
                        // The remote side is ringing on an outgoing audio/video call, so the
                        // caller hears ringback.
                        case RINGING:
                            // Audio/Video
                            if (NgnMediaType.isAudioVideoType(mediaType)) {
                                engine.getSoundService().startRingBackTone();
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {

                            } else if (NgnMediaType.isChat(mediaType)) {

                            }
                            break;

                        // Shows the in-call notification for audio/video sessions unless the
                        // session is a USSD call; without a session the call is treated as
                        // non-USSD.
                        case INPROGRESS: {
                            final NgnAVSession avSession = NgnAVSession.getSession(args.getSessionId());
                            boolean ussdCall = false;
                            if (avSession != null) {
                                ussdCall = Ussd.getInstance().isUssdCall(avSession.getRemotePartyUri());
                            }
                            if (!ussdCall && NgnMediaType.isAudioVideoType(mediaType)) {
                                engine.showAVCallNotif(R.drawable.stat_sys_phone_call, "In a call");
                            }
                            break;
                        }
                        case REMOTE_HOLD:
                            Log.i(TAG, "remote_hold");
                            break;
                        case LOCAL_HOLD_OK:
                            Log.i(TAG, "local hold ok");
                            break;

                        case REMOTE_DEVICE_INFO_CHANGED:
                            Log.i(TAG, "device info changed: " + args.getPhrase());
                            break;

                        // Early media replaces local tones, so ringback, ringtone and vibration
                        // are stopped.
                        case EARLY_MEDIA:
                            // Audio/Video
                            if (NgnMediaType.isAudioVideoType(mediaType)) {
                                engine.getSoundService().stopRingBackTone();
                                engine.getSoundService().stopRingTone();
                                EvberenSipClient.vibrateOff();

                            } else if (NgnMediaType.isFileTransfer(mediaType)) {

                            } else if (NgnMediaType.isChat(mediaType)) {
                            }
                            break;
                        // Both terminating states clear the call notification and any ringback or
                        // ringtone still playing.
                        case TERMWAIT:
                        case TERMINATED:
                            // Audio/Video
                            if (NgnMediaType.isAudioVideoType(mediaType)) {
                                engine.cancelAVCallNotif();
                                engine.getSoundService().stopRingBackTone();
                                engine.getSoundService().stopRingTone();
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {

                            } else if (NgnMediaType.isChat(mediaType)) {
                            }

                            break;
                    }
                }
                // subscription events
                if (NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT.equals(action)) {
                    final NgnSubscriptionEventArgs args = intent.getParcelableExtra(NgnSubscriptionEventArgs.EXTRA_EMBEDDED);
                    final NgnSubscriptionSession session = NgnSubscriptionSession.getSession(args.getSessionId());

                    if (session != null) {
                        // Every event type except an incoming NOTIFY is forwarded with the
                        // session's target URI, so MySubscriptionSession can track the
                        // subscription's state.
                        if ((args.getEventType() != NgnSubscriptionEventTypes.INCOMING_NOTIFY)) {
                            MySubscriptionSession.getInstance().newSubscriptionEvent(session.getToUri(), args.getEventType());
                        }
                        // Only events with a body are parsed: presence documents go to the
                        // presence parser, and feature packages, with or without XML, go to Notify
                        // as text with the reason.
                        if (args.getContent() != null) {

                            switch (args.getEventType()) {
                                case INCOMING_NOTIFY: {
                                    if (args.getEventPackage() == NgnSubscriptionSession.EventPackageType.Presence) {
                                        Notify.getInstance().parsePresence(args.getContent());
                                    } else if (args.getEventPackage() == NgnSubscriptionSession.EventPackageType.Feature ||
                                            args.getEventPackage() == NgnSubscriptionSession.EventPackageType.FeatureWithXml) {
                                        byte[] data = args.getContent();
                                        Notify.getInstance().manage(new String(data), args.getReason());
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        };

        // Register SIP BroadcastReceiver
        final IntentFilter intentFilter = new IntentFilter();
        // The five actions this service listens for from the SIP stack.
        intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        intentFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
        intentFilter.addAction(NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT);
        registerReceiver(sipReceiver, intentFilter);

        // Register connectivity Receiver
        connReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                    if (!currentNetworkInfo.isConnected()) {
                        engine.stopSipStackCollection();
                    }
                }
            }
        };
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connReceiver, intentFilter2);

        // Re-registers every few seconds while connected but not registered
        Thread regThread = new Thread(new Runnable() {
            @Override
            public void run() {

                SyncPublicIp syncPublicIp = new SyncPublicIp();
                // True unless the previous pass configured a direct, tunnel-less attempt. If the
                // client is still unregistered on the next pass, the current SSID is added to the
                // failure list before asking again whether to go without the tunnel.
                boolean registrationWitoutTunnelTry = true;
                List<Account> accountCollection = EvberenSipClient.getAllAccountPreferences();

                while (serviceRunning) {
                    try {

                        Thread.sleep(5000);

                        if (serviceRunning) {
                            // Any exception in a pass, including one from the connectivity query,
                            // is caught below and logged, and the loop continues with the next
                            // sleep.
                            if (NgnApplication.getConnectivityManager().getActiveNetworkInfo().isConnected()) {
                                // Nothing to do while registered; the flag is reset so a later
                                // registration loss starts fresh.
                                if (engine.isRegisteredCollection()) {
                                    registrationWitoutTunnelTry = true;
                                    continue;
                                }

                                GeneralAccount tempGeneralAccount = EvberenSipClient.getGeneralAccountPreferences();
                                // Preferences are reloaded on each pass so settings changed
                                // elsewhere are picked up before reconfiguring.
                                accountCollection = EvberenSipClient.getAllAccountPreferences();
                                String currentNetworkSsid = "";

                                // Tunnel switching applies only to the first account, and only
                                // when it has a backup tunnel IP.
                                if (!accountCollection.get(0).getTsmTunelIpBackup().equals("")) {

                                    // A separate adapter, opened and closed within this block, so
                                    // this thread does not share the service's adapter.
                                    DbAdapter dbAdapter = new DbAdapter();
                                    dbAdapter = dbAdapter.open();
                                    currentNetworkSsid = EvberenSipClient.getNetworkSSID();

                                    if (!registrationWitoutTunnelTry) {
                                        dbAdapter.insertNetworkInFailureList(currentNetworkSsid);
                                    }
                                    boolean regWithoutTunnel = dbAdapter.tryRegisterWithoutTunnel(currentNetworkSsid);
                                    dbAdapter.close();

                                    // Direct mode: tunnel IP cleared and tunnel disabled, and the
                                    // realm and registrar switched to the non-tunnel values, on
                                    // both the general settings and the first account.
                                    if (regWithoutTunnel) {
                                        tempGeneralAccount.setTsmTunelIp("");
                                        tempGeneralAccount.setTsmTunelEnabled(false);
                                        tempGeneralAccount.setRegistrationWithoutTunel(true);

                                        accountCollection.get(0).setTsmTunelIp("");
                                        accountCollection.get(0).setTsmTunelEnabled(false);

                                        tempGeneralAccount.setSipRealm(accountCollection.get(0).getSipRealmNoTsm());
                                        tempGeneralAccount.setSipRegistrar(accountCollection.get(0).getSipRegistrarNoTsm());
                                        accountCollection.get(0).setSipRealm(accountCollection.get(0).getSipRealmNoTsm());
                                        accountCollection.get(0).setSipRegistrar(accountCollection.get(0).getSipRegistrarNoTsm());

                                        registrationWitoutTunnelTry = false;

                                    } else {
                                        // Tunnel mode: the backup tunnel IP is restored, and the
                                        // trimmed tunnel server IP becomes both realm and
                                        // registrar.
                                        String tsmIpTemp = tempGeneralAccount.getTsmTunelServerIp();

                                        tempGeneralAccount.setTsmTunelIp(accountCollection.get(0).getTsmTunelIpBackup());
                                        tempGeneralAccount.setTsmTunelEnabled(true);
                                        tempGeneralAccount.setRegistrationWithoutTunel(false);

                                        accountCollection.get(0).setTsmTunelIp(accountCollection.get(0).getTsmTunelIpBackup());
                                        accountCollection.get(0).setTsmTunelEnabled(true);

                                        tempGeneralAccount.setSipRealm(tsmIpTemp.trim());
                                        tempGeneralAccount.setSipRegistrar(tsmIpTemp.trim());
                                        accountCollection.get(0).setSipRealm(tsmIpTemp.trim());
                                        accountCollection.get(0).setSipRegistrar(tsmIpTemp.trim());


                                        // A failure to set the USSD state is only printed, so it
                                        // cannot stop the registration attempt.
                                        try {
                                            Ussd.getInstance().setState(Constants.USSD_MESSAGE_SWITCHED_TO_TUNNEL);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (accountCollection.get(0).isTsmTunelEnabled() && TextUtils.isEmpty("")) {
                                    // When the first account uses the tunnel, the public IP is
                                    // fetched and stored with the general settings before they are
                                    // saved.
                                    tempGeneralAccount.setPublicIp(syncPublicIp.obtainPublicIp());
                                }

                                // Both preference sets are saved before the restart, so the engine
                                // starts with the settings chosen above.
                                EvberenSipClient.saveGeneralAccountPreferences(tempGeneralAccount, GeneralAccount.getPreferencesTag(1));
                                EvberenSipClient.saveAllAccountPreferences(accountCollection);

                                // Full stop and start so the stack picks up the new realm,
                                // registrar and tunnel settings, then registration is sent for all
                                // accounts and the outcome is reported.
                                engine.stop();
                                engine.start();
                                HockeyApp.sendRegistrationEvent(accountCollection.get(0).isTsmTunelEnabled() ? "true" : "false");
                                boolean isRegSent = engine.sendMultipleRegister();
                                if (isRegSent) {
                                    HockeyApp.sendSuccessMsg(HockeyApp.registerLabel);
                                } else {
                                    HockeyApp.sendFailureMsg(HockeyApp.registerLabel, "", "");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Re-registration not sent: " + e);
                    }
                }
            }
        }, "regThread");

        regThread.start();

        // Existing history is resolved once; after that, the observer registration makes update
        // run on each history change.
        resolveHistoryNumbers();
        engine.getHistoryService().getObservableEvents().addObserver(this);

        // Presence, feature-code subscriptions and aliases are set up here only if the engine is
        // already registered when the service is created.
        if (EvberenSipClient.isAccountRcsEnabled() && Engine.getInstance().isRegisteredCollection()) {
            Presence.getInstance().subscribeToOwnStatus();
        }

        if (EvberenSipClient.isAccountPbxEnabled() && Engine.getInstance().isRegisteredCollection()) {
            FeatureCodes.getInstance().subscribe();
        }

        if (Engine.getInstance().isRegisteredCollection()) {
            StringUtils.makeAliases();
        }

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // Not sticky: if the system kills the process, the service is not recreated until started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying MainService...");

        // Unregistering the receivers early means no broadcast can reach the database after it is
        // closed further down.
        phoneNumberResolver.clear();
        if (sipReceiver != null) {
            unregisterReceiver(sipReceiver);
            sipReceiver = null;
        }
        if (connReceiver != null) {
            unregisterReceiver(connReceiver);
            connReceiver = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        // Stops regThread after its current sleep; the database is then closed, all accounts
        // unregistered and notifications removed.
        serviceRunning = false;
        dbAdapter.close();
        engine.sendMultipleUnRegister();
        engine.cancelAllNotif();

        EvberenSipClient.releasePowerLock();

        super.onDestroy();
    }

    /**
     * Returns true if an interface named "tun0" is up and false if not; returns null if listing
     * the interfaces throws.
     */
    private Boolean isVpnConnected() {
        List<String> networkList = new ArrayList<String>();
        Boolean b = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    networkList.add(networkInterface.getName());
            }
            b = networkList.contains("tun0");
        } catch (Exception ex) {
            return b;
        }
        return b;
    }

    /**
     * Resolves every history entry in order; an exception stops the remaining entries and is only
     * logged.
     */
    public void resolveHistoryNumbers() {

        final List<NgnHistoryEvent> events = engine.getHistoryEvents();

        if (events.size() == 0) {
            return;
        }

        try {
            for (NgnHistoryEvent event : events) {
                resolveHistoryNumber(event);
            }
        } catch (Exception e) {
            Log.i(TAG, "Error: resolveHistoryNumber");
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills phoneNumberResolver for one history entry, in this order: cached value, the configured
     * balance or minutes number (with "%23" decoded to '#') mapped to a label, then a contact
     * lookup, then an asynchronous LDAP search. A known number returns immediately.
     */
    public void resolveHistoryNumber(final NgnHistoryEvent event) {
        String number = event.getDisplayName();

        if (!phoneNumberResolver.containsKey(number)) {

            GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));

            if (number.replace("%23", "#").equals(generalAccount.getBalanceNumber())) {
                // The label is read through MainActivity's current activity, so this branch relies
                // on that activity being available.
                phoneNumberResolver.put(number, MainActivity.getActivity().getString(R.string.balance_button));
            } else if (number.replace("%23", "#").equals(generalAccount.getRemainingMinutesNumber())) {
                phoneNumberResolver.put(number, MainActivity.getActivity().getString(R.string.balance_minutes));
            } else {
                String resolvedDisplayName = EvberenSipClient.resolveDisplayNameByNumber(number);

                // Uses the contact name only if there is one and it differs from the number;
                // otherwise the number goes to LDAP.
                if (resolvedDisplayName != null && (resolvedDisplayName == null || !resolvedDisplayName.equals(number))) {
                    phoneNumberResolver.put(number, resolvedDisplayName);
                } else {
                    // The LDAP search runs on its own thread, so the name appears in the map later
                    // and callers do not wait for it.
                    new Thread() {
                        @Override
                        public void run() {

                            GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
                            Filter filter;
                            filter = LdapMain.createLdapFilter(number, LdapMain.SEARCH_BY_PHONE_NUMBER);

                            if (filter != null) {
                                LdapMain ldapMain = LdapMain.getInstance();
                                // Asks for at most one result; the first entry's first, middle and
                                // last name fields, as configured in the general settings, are
                                // joined into the display name.
                                SearchResult searchResult = ldapMain.search(filter, 1, false);
                                if (searchResult != null) {
                                    if (searchResult.getSearchEntries() != null) {
                                        if (searchResult.getSearchEntries().size() > 0) {

                                            // Marks the history event as an LDAP contact when a
                                            // match is found, and clears the mark when the search
                                            // returns no entries.
                                            event.setLdapContact(true);

                                            String firstName = searchResult.getSearchEntries().get(0).getAttributeValue(generalAccount.getLdapFirstNameField());
                                            String lastName = searchResult.getSearchEntries().get(0).getAttributeValue(generalAccount.getLdapLastNameField());
                                            String middleName = searchResult.getSearchEntries().get(0).getAttributeValue(generalAccount.getLdapMiddleNameField());
                                            String ldapDisplayName = StringUtils.glue(firstName, middleName, lastName);

                                            phoneNumberResolver.put(number, ldapDisplayName);
                                        } else {
                                            event.setLdapContact(false);
                                        }
                                    }
                                }
                            }
                        }
                    }.start();
                }
            }
        } else {
            return;
        }
    }

    @Override
    public void update(Observable observable, Object data) {

        // Runs on a new thread for each history change, so lookups and notifications stay off the
        // caller's thread.
        new Thread() {
            @Override
            public void run() {

                final List<NgnHistoryEvent> events = engine.getHistoryEvents();

                if (events.size() > 0) {
                    // Only the first event in the list is resolved on each change; the loop then
                    // marks each unseen missed call as seen and raises one missed-call
                    // notification for each.
                    resolveHistoryNumber(events.get(0));
                    for (final NgnHistoryEvent event : events) {
                        if (event.getStatus() == NgnHistoryEvent.StatusType.Missed && !event.isSeen()) {
                            event.setSeen(true);
                            engine.notifyMissedCall();
                        }
                    }
                }
            }
        }.start();
    }
}
