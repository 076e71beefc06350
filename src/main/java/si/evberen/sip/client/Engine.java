/*
 * Extends the NGN SIP engine into the app's single engine object, tying app preferences, SIP
 * services, notifications and call history together. sendMultipleRegister copies general and
 * per-account preferences into the configuration and account services, then registers each SIP
 * service with the account at the same list index. Non-emergency calls and the four sending
 * methods check the account at a given index for a password and an account service, then open a
 * session on that index's SIP stack. The notification helpers funnel into one builder that picks
 * the tap target and flags by notification id; the SMS chat type passes through a field. The
 * remote-call path waits on a static flag that an EventBus subscriber sets.
 */
package si.evberen.sip.client;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.model.NgnHistoryEvent.StatusType;
import org.fenvavia.ngn.services.INgnAccountService;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnHistoryService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnAccountService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.sip.NgnMsrpSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnAccountEntry;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnPredicate;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.fenvavia.tinyWRAP.tmedia_pref_video_size_t;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.FeatureCodesSettings;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.Terminal;
import si.evberen.sip.client.dialogs.RccTerminalDialog;
import si.evberen.sip.client.listener.OnFindPublicIpListener;

public class Engine extends NgnEngine implements OnFindPublicIpListener {
	/**
	 * Log tag built from the class's canonical name.
	 */
	private static final String TAG = Engine.class.getCanonicalName();
	/**
	 * Chat type for the next SMS notification. showSMSNotif writes it just before showNotification
	 * copies it into the tap intent, so those two steps must stay in that order.
	 */
	private int smsNotifChatType;
	
	/**
	 * Creates the shared instance on first call and stores it in the inherited sInstance field.
	 * Later calls return that same object, cast to Engine.
	 */
	public static Engine getInstance() {
		if(Engine.sInstance == null) {
			Engine.sInstance = new Engine();
		}
		return (Engine) Engine.sInstance;
	}
	
	/**
	 * Protected, so outside code gets the instance through getInstance rather than by constructing
	 * one.
	 */
	protected Engine() { 
	}
	
	/**
	 * Forwards to the base stop only when the engine is running, so stopping an engine that is
	 * already stopped returns false.
	 */
	@Override
	public boolean stop() {
		if (this.isStarted()) {
			return super.stop();
		}
		else
		{
			return false;
		}
		
	}

	/**
	 * Mirrors stop: a start on a running engine returns false and leaves it running.
	 */
	@Override
	public boolean start() {
		if (!this.isStarted()) {
			return super.start();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Marks a tunnel reset as in progress, then restarts the engine on a background thread so the
	 * caller is not blocked. While the flag is set, checkConnectivity skips its no-network alert.
	 * Stop must come before start, because start returns false on an engine that is still running.
	 */
	public void resetTunel()
	{
		EvberenSipClient.setResetingTunelInProcess(true);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Engine.this.stop();
				Engine.this.start();
			}
		}).start();
		
	}
	
	/**
	 * Builds and posts a notification under notifId, and does nothing unless the engine is
	 * started. A first Notification from the builder collects the per-id flags, defaults and
	 * ticker text. After the builder gets a title, text and tap intent, a second notification is
	 * built and those fields are copied onto it. Posting under notifId means a later call with the
	 * same id replaces the one shown.
	 */
	private void showNotification(int notifId, int resId, String tickerText)
    {
		if (mStarted) {
			
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(
                    EvberenSipClient.getContext()).setWhen(System.currentTimeMillis())
                  .setSmallIcon(resId);

            final Notification notif = notifBuilder.build();

            final Intent notifIntent;
            // Only the audio/video call notification opens the call screen, as an existing call
            // with session id -1; every other id opens the main screen. Both intents reuse an
            // activity already on top instead of stacking a new one.
            if (notifId == Constants.NOTIF_AVCALL_ID) {
                notifIntent = new Intent(EvberenSipClient.getContext(), CallScreenActivity.class);
                notifIntent.putExtra(Constants.CALL_SESSION_ID, -1); 
                notifIntent.putExtra(Constants.CALL_TYPE, Constants.EXISTING_CALL); 
                notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            else {
                notifIntent = new Intent(EvberenSipClient.getContext(), MainActivity.class);
                notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            
            // The "action" extra tells the opened screen which view to show. Ids outside these
            // cases get the main screen with no action extra.
            switch (notifId) {
            case Constants.NOTIF_AVCALL_ID:
                // The ongoing flag keeps the call notification from being swiped away; the cancel
                // and refresh methods remove it once no session is active.
                notif.flags |= Notification.FLAG_ONGOING_EVENT;
                notifIntent.putExtra("action", Constants.ACTION_SHOW_AVSCREEN);
                break;

            case Constants.NOTIF_SMS_ID:
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= 0xFFFFFFFF;
                notif.tickerText = tickerText;
                notifIntent.putExtra("action", Constants.ACTION_SHOW_SMS);
                // Copied from the field set by showSMSNotif.
                notifIntent.putExtra(Constants.CHAT_TYPE, smsNotifChatType);
                break;
                
            case Constants.NOTIF_APP_ID:
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.tickerText = tickerText;
                notifIntent.putExtra("action", Constants.ACTION_SHOW_PHONE);
                break;
                
            case Constants.NOTIF_MISSEDCALL_ID: 
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND;
                notif.tickerText = tickerText;
                notifIntent.putExtra("action", Constants.ACTION_SHOW_MC);
                break;
            
            case Constants.NOTIF_CONTSHARE_ID:
                notif.defaults |= Notification.DEFAULT_SOUND;
                break;
                
             // Appends the count of live chat MSRP sessions, e.g. ticker "Chat" with two chat
             // sessions becomes "Chat (2)". Only the local string changes, so the count appears in
             // the content text but not in notif.tickerText.
             case Constants.NOTIF_CHAT_ID: 
                notif.defaults |= Notification.DEFAULT_SOUND;
                tickerText = String.format(Locale.getDefault(), "%s (%d)", tickerText, NgnMsrpSession.getSize(new NgnPredicate<NgnMsrpSession>() {
                	@Override
                	public boolean apply(NgnMsrpSession session) {
                		return (session != null && NgnMediaType.isChat(session.getMediaType()));
                	} 
                }));
            break;
            // The four call-forwarding ids share one case, and each opens the settings view.
            case Constants.NOTIF_CALL_FORWARD_CFU_ID:
            case Constants.NOTIF_CALL_FORWARD_CFB_ID: 
            case Constants.NOTIF_CALL_FORWARD_CFNR_ID:
            case Constants.NOTIF_CALL_FORWARD_RCC_ID:
            	notif.flags |= Notification.FLAG_AUTO_CANCEL;
                notif.defaults |= Notification.DEFAULT_SOUND;
                notif.tickerText = tickerText;
                notifIntent.putExtra("action", Constants.ACTION_SHOW_SETTINGS);
                
              break;   
            }

            // Using notifId as the request code keeps one PendingIntent per notification type.
            // FLAG_UPDATE_CURRENT replaces its extras, so a newer SMS notification carries the
            // newest chat type.
            final PendingIntent contentIntent = PendingIntent.getActivity(EvberenSipClient.getContext(), notifId, notifIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Set base information about notification

            notifBuilder.setContentTitle(EvberenSipClient.getContext().getString(R.string.app_name));

            notifBuilder.setContentText(tickerText);

            notifBuilder.setContentIntent(contentIntent);
            
            // Only SMS notifications get the default notification sound set on the builder.
            if(notifId == Constants.NOTIF_SMS_ID)
            {
            	Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notifBuilder.setSound(notificationSound);
                
            }
            
            // The |= copies keep the flags the builder already set and add the per-id ones
            // gathered on the first object.
            final Notification notification = notifBuilder.build();
            notification.flags |= notif.flags;
            notification.defaults |= notif.defaults;
            notification.tickerText = notif.tickerText;


            mNotifManager.notify(notifId, notification);
        }
    }
	
/**
 * Posts the app status notification only when status notifications are enabled in the app
 * settings.
 */
public void showAppNotif(int icon, String tickerText)
{
	if (EvberenSipClient.isStatusNotificationEnabled()) {
		
			showNotification(Constants.NOTIF_APP_ID, icon, tickerText);
}
}

/**
 * Removes the status notification whatever its state, with no registration check.
 */
public void cancelAppNotification()
{
	mNotifManager.cancel(Constants.NOTIF_APP_ID);
}
/**
 * Shows the online icon with Wi-Fi or mobile text when any SIP service is registered, otherwise
 * the offline icon and text. The network type comes from MainService.currentNetworkInfo and the
 * strings from the main activity, so both must be non-null when this runs.
 */
public void enableAppNotification()
{
	if (isRegisteredCollection()) {
		// Any network type name other than "WIFI" counts as mobile.
		if(MainService.currentNetworkInfo.getTypeName().equals("WIFI"))
		{
			showAppNotif(R.drawable.presence_online, MainActivity.getActivity().getString(R.string.wifi_notification));
		}
		else
		{
			showAppNotif(R.drawable.presence_online, MainActivity.getActivity().getString(R.string.mobile_notification));
		}

	}
	else
	{
		showAppNotif(R.drawable.presence_offline, MainActivity.getActivity().getString(R.string.offline));
	}
}

/**
 * Posts the call notification with no session check; the refresh and cancel methods add that
 * check.
 */
public void showAVCallNotif(int icon, String tickerText)
{
	showNotification(Constants.NOTIF_AVCALL_ID, icon, tickerText);
}

/**
 * Removes the call notification only when no audio/video session is active, so a cancel during
 * another live call keeps it.
 */
public void cancelAVCallNotif()
{
	if (!NgnAVSession.hasActiveSession()) { // In case, the session is automatically destroyed
        mNotifManager.cancel(Constants.NOTIF_AVCALL_ID);
     }
}

/**
 * Either removes the call notification when no session remains, or reposts it with the new icon
 * and text under the same id, replacing the old one.
 */
public void refreshAVCallNotif(int icon, String tickerText)
{
	if (!NgnAVSession.hasActiveSession()) { // In case, the session is automatically destroyed
        mNotifManager.cancel(Constants.NOTIF_AVCALL_ID);
     }
    else {
        showNotification(Constants.NOTIF_AVCALL_ID, icon, tickerText);
     }
}

/**
 * Posts the content-share notification directly; the text is used as given.
 */
public void showContentShareNotif(int icon, String tickerText)
{
	showNotification(Constants.NOTIF_CONTSHARE_ID, icon, tickerText);
}
/**
 * Removes the content-share notification only when no file-transfer MSRP session is still active.
 */
public void cancelContentShareNotif()
{
	if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
        @Override
        public boolean apply(NgnMsrpSession session) {
                return (session != null && NgnMediaType.isFileTransfer(session.getMediaType()));
        }
	})) { // In case, the session is automatically destroyed
        mNotifManager.cancel(Constants.NOTIF_CONTSHARE_ID);
	}
}

/**
 * Same session test as cancelContentShareNotif, but while a transfer runs it reposts with the
 * fixed text "Content sharing".
 */
public void refreshContentShareNotif(int icon)
{
	if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
        @Override
        public boolean apply(NgnMsrpSession session) {
                return (session != null && NgnMediaType.isFileTransfer(session.getMediaType()));
        }
	})) { // In case, the session is automatically destroyed
        mNotifManager.cancel(Constants.NOTIF_CONTSHARE_ID);
	}
	else {
        showNotification(Constants.NOTIF_CONTSHARE_ID, icon, "Content sharing");
	}
}

/**
 * showNotification appends the live chat session count to this text.
 */
public void showChatNotif(int icon, String tickerText)
{
	showNotification(Constants.NOTIF_CHAT_ID, icon, tickerText);
}
/**
 * Removes the chat notification only when no chat MSRP session remains active.
 */
public void cancelChatNotif()
{
	if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
        @Override
        public boolean apply(NgnMsrpSession session) {
                return (session != null && NgnMediaType.isChat(session.getMediaType()));
        }
	})) { // In case, the session is automatically destroyed
        mNotifManager.cancel(Constants.NOTIF_CHAT_ID);
	}
}

/**
 * Reposts with the base text "Chat"; showNotification then appends the session count.
 */
public void refreshChatNotif(int icon)
{
	if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
        @Override
        public boolean apply(NgnMsrpSession session) {
                return (session != null && NgnMediaType.isChat(session.getMediaType()));
        }
	})) { // In case, the session is automatically destroyed
        mNotifManager.cancel(Constants.NOTIF_CHAT_ID);
	}
	else {
        showNotification(Constants.NOTIF_CHAT_ID, icon, "Chat");
	}
}

/**
 * The field must be set before showNotification runs, because that method reads it into the tap
 * intent.
 */
public void showSMSNotif(int icon, String tickerText, int chatType)
{
	smsNotifChatType = chatType;
	showNotification(Constants.NOTIF_SMS_ID, icon, tickerText);
}

public void cancelSMSNotif()
{
	mNotifManager.cancel(Constants.NOTIF_SMS_ID);
     
}

/**
 * Missed-call notifications auto-cancel on tap and play the default sound.
 */
public void showMCNotif(int icon, String tickerText)
{
	showNotification(Constants.NOTIF_MISSEDCALL_ID, icon, tickerText);
}

/**
 * type is used directly as the notification id. Only the four call-forwarding ids get the settings
 * action; cancelCallForwardingNotif takes the same value.
 */
public void showCallForwardingNotif(int type,int icon, String tickerText)
{
	showNotification(type, icon, tickerText);
	
}

public void cancelCallForwardingNotif(int type)
{
	 mNotifManager.cancel(type);
}

/**
 * Called with no history check; it removes whatever missed-call notification is shown.
 */
public void cancelMCNotif()
{
	 mNotifManager.cancel(Constants.NOTIF_MISSEDCALL_ID);
	
}

/**
 * Cancels every notification this manager posted, including the ongoing call notification.
 */
public void cancelAllNotif()
{
	 mNotifManager.cancelAll();
	
}

	/**
	 * Pushes general preferences into the configuration service, then, for each SIP service,
	 * builds an account service from the preference account at the same index and registers with
	 * it. Returns false as soon as a service is already registered (after asking it to unregister)
	 * or a register call fails; services handled before that point stay registered. Returns true
	 * when every service registers, and false when the engine is not started. accountCollection
	 * must hold at least as many entries as there are SIP services, since both lists are read by
	 * index i.
	 */
	public boolean sendMultipleRegister()
	{
		Log.d(TAG, "sendMultipleRegister");
		// Read once up front. It decides below whether the NAT traversal keys are written; null,
		// meaning no active network, skips them.
		NetworkInfo currentNetworkInfo = EvberenSipClient.getConnectivityManager().getActiveNetworkInfo();
		
		boolean success = false;
		
		List<Account> accountCollection = null;
		accountCollection = EvberenSipClient.getAllAccountPreferences();
		
		// Get general preferenes
		GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		
		
		if(isStarted()){
			final INgnConfigurationService configurationService = getConfigurationService();
			
			configurationService.putBoolean(NgnConfigurationEntry.HD_MODE_ENABLED, generalAccount.getHdModeEnabled());
			configurationService.putString(NgnConfigurationEntry.ADVERTISEMENT_URL, generalAccount.getAdvertisementUrl());
			configurationService.putString(NgnConfigurationEntry.AVATAR_URL, generalAccount.getAvatarUrl());
			configurationService.putString(NgnConfigurationEntry.APP_UPGRADE_URL, generalAccount.getAppUpgradeUrl());
			configurationService.putString(NgnConfigurationEntry.NETWORK_REALM, generalAccount.getSipRealm());
			configurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, generalAccount.getSipRegistrar());
			configurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, generalAccount.getSipRegistrarPort());
			configurationService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, generalAccount.getSipTransport());
			configurationService.putInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT, generalAccount.getSipRegistrationTimeout());
			configurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, generalAccount.getNetworkUseWifi());
			configurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, generalAccount.getNetworkUse3G());
			configurationService.putBoolean(NgnConfigurationEntry.QOS_USE_ZERO_VIDEO_ARTIFACTS, false); // force to disable
			configurationService.putBoolean(NgnConfigurationEntry.GENERAL_FULL_SCREEN_VIDEO, false); // force to disable
			// HD mode selects a preferred video size of 720p; otherwise CIF is used.
			configurationService.putString(NgnConfigurationEntry.QOS_PREF_VIDEO_SIZE,
                    generalAccount.getHdModeEnabled() ? tmedia_pref_video_size_t.tmedia_pref_video_size_720p.toString() :
                            tmedia_pref_video_size_t.tmedia_pref_video_size_cif.toString());
			
			// Audio sound configuration
			configurationService.putBoolean(NgnConfigurationEntry.GENERAL_AEC, true);
			// Fixed audio defaults: playback level 0.25, adaptive echo tail on, and an echo tail
			// of 500.
			configurationService.putFloat(NgnConfigurationEntry.GENERAL_AUDIO_PLAY_LEVEL, 0.25f);
			configurationService.putBoolean(NgnConfigurationEntry.GENERAL_USE_ECHO_TAIL_ADAPTIVE, true);
			configurationService.putInt(NgnConfigurationEntry.GENERAL_ECHO_TAIL, 500);

            // TSM
            configurationService.putString(NgnConfigurationEntry.TSM_IP, generalAccount.getTsmTunelIp());
            configurationService.putInt(NgnConfigurationEntry.TSM_PORT, generalAccount.getTsmTunelPort());
            configurationService.putString(NgnConfigurationEntry.TSM_TYPE, generalAccount.getTsmTunelTransportType());
            configurationService.putInt(NgnConfigurationEntry.TSM_REDU, generalAccount.getTsmTunelRedundancy());
            // Echo settings reach the media defaults only after a successful commit. The tail is
            // read back, giving the 500 just written; 100 is used only if the key is absent.
            if(configurationService.commit()){
				final int echoTail = configurationService.getInt(NgnConfigurationEntry.GENERAL_ECHO_TAIL, 100);
				MediaSessionMgr.defaultsSetEchoSuppEnabled(true);
				MediaSessionMgr.defaultsSetEchoTail(echoTail);	
			}
	
			final List<INgnAccountService> accountServiceCollection = new ArrayList<INgnAccountService>();

			int i = 0;
			// i tracks the position in the SIP service list and advances only after a successful
			// register, so service k pairs with account service k and preference account k.
			for(INgnSipService sipSer: getSipServiceCollection()){
				// push account information from shared preferences to accounts table
				if(sipSer.isRegistered()) {
					// A service that is already registered is asked to unregister, and the whole
					// method ends with false; registration continues only on a later call.
					sipSer.unRegister(); // unregister account if it is already registered
					return false;
				}
				
				// The new account service gets index i. The list grows in step with the loop, so
				// get(i) is the entry just added.
				accountServiceCollection.add(new NgnAccountService(i));
				accountServiceCollection.get(i).putString(NgnAccountEntry.IDENTITY_DISPLAY_NAME, accountCollection.get(i).getUserName());
				accountServiceCollection.get(i).putString(NgnAccountEntry.IDENTITY_IMPI, accountCollection.get(i).getSipUserName());
				// The public identity is "sip:" + user name + "@" + registrar; for example, user
				// 100 and registrar host H give sip:100@H.
				accountServiceCollection.get(i).putString(NgnAccountEntry.IDENTITY_IMPU, "sip:" + accountCollection.get(i).getUserName() + "@" + accountCollection.get(i).getSipRegistrar());
				accountServiceCollection.get(i).putString(NgnAccountEntry.IDENTITY_PASSWORD, accountCollection.get(i).getSipPassword());
				
				accountServiceCollection.get(i).putString(NgnAccountEntry.NETWORK_REALM, accountCollection.get(i).getSipRealm());
				accountServiceCollection.get(i).putString(NgnAccountEntry.NETWORK_PCSCF_HOST, accountCollection.get(i).getSipRegistrar());
				accountServiceCollection.get(i).putInt(NgnAccountEntry.NETWORK_PCSCF_PORT, accountCollection.get(i).getSipRegistrarPort());
				accountServiceCollection.get(i).putString(NgnAccountEntry.NETWORK_TRANSPORT, accountCollection.get(i).getSipTransport());
				accountServiceCollection.get(i).putBoolean(NgnAccountEntry.NETWORK_USE_EARLY_IMS, accountCollection.get(i).isUseEarlyIms());
				accountServiceCollection.get(i).putInt(NgnAccountEntry.NETWORK_REGISTRATION_TIMEOUT, accountCollection.get(i).getSipRegistrationTimeout());
				
				// WIFI Specific
				if (currentNetworkInfo!=null && currentNetworkInfo.getTypeName().equals("WIFI"))
				{
					accountServiceCollection.get(i).putBoolean(NgnAccountEntry.NATT_USE_STUN_FOR_SIP, accountCollection.get(i).isUseStunForSip());
					accountServiceCollection.get(i).putBoolean(NgnAccountEntry.NATT_USE_STUN_FOR_ICE, accountCollection.get(i).isUseStunForIce());
					accountServiceCollection.get(i).putBoolean(NgnAccountEntry.NATT_USE_TURN_FOR_ICE, accountCollection.get(i).isUseTurnForIce());
					accountServiceCollection.get(i).putBoolean(NgnAccountEntry.NATT_USE_ICE, accountCollection.get(i).isUseIce());
					// STUN discovery and the AOR hack are forced off whatever the account
					// preferences say, with the hack timeout fixed at 2000.
					accountServiceCollection.get(i).putBoolean(NgnAccountEntry.NATT_STUN_DISCO, false);
					accountServiceCollection.get(i).putString(NgnAccountEntry.NATT_STUN_SERVER, accountCollection.get(i).getStunServer());
					accountServiceCollection.get(i).putInt(NgnAccountEntry.NATT_STUN_PORT, accountCollection.get(i).getStunServerPort());
					accountServiceCollection.get(i).putString(NgnAccountEntry.NATT_STUN_USERNAME, accountCollection.get(i).getStunUserName());
					accountServiceCollection.get(i).putString(NgnAccountEntry.NATT_STUN_PASSWORD, accountCollection.get(i).getStunPassword());
					accountServiceCollection.get(i).putBoolean(NgnAccountEntry.NATT_HACK_AOR, false);
					accountServiceCollection.get(i).putInt(NgnAccountEntry.NATT_HACK_AOR_TIMEOUT, 2000);
				}
				
				accountServiceCollection.get(i).putBoolean(NgnAccountEntry.SMS_ENABLED, accountCollection.get(i).isSmsEnabled());
				accountServiceCollection.get(i).putBoolean(NgnAccountEntry.RCS_ENABLED, accountCollection.get(i).isRcsEnabled());

				accountServiceCollection.get(i).putString(NgnAccountEntry.IT_TERMINAL_ID, accountCollection.get(i).getItTerminalId());
				accountServiceCollection.get(i).putBoolean(NgnAccountEntry.PBX_ENABLED, accountCollection.get(i).isPbxEnabled());
				accountServiceCollection.get(i).putString(NgnAccountEntry.TERMINAL_DN_SET, accountCollection.get(i).getTermianalDn());

				accountServiceCollection.get(i).putString(NgnAccountEntry.UICC_PICKUP, accountCollection.get(i).getUiccPickup());
				accountServiceCollection.get(i).putString(NgnAccountEntry.UICC_TRANSFER, accountCollection.get(i).getUiccTransfer());

				accountServiceCollection.get(i).putString(NgnAccountEntry.ACCOUNT_TYPE, accountCollection.get(i).getAccountType());
				// Audio and video enabled codecs
				int audio_video_enabled = 0;
                // Builds the codec bitmask by OR-ing the library id of each enabled codec, with a
                // disabled codec adding 0. With only PCMA and PCMU enabled the mask is the pcma
                // value | the pcmu value; with none enabled it is 0.
                audio_video_enabled = (accountCollection.get(i).isPCMAEnabled() ? tdav_codec_id_t.tdav_codec_id_pcma.swigValue() : 0)
                        | (accountCollection.get(i).isPCMUEnabled() ? tdav_codec_id_t.tdav_codec_id_pcmu.swigValue() : 0)
                        | (accountCollection.get(i).isGSMEnabled() ? tdav_codec_id_t.tdav_codec_id_gsm.swigValue() : 0)
                        | (accountCollection.get(i).isOPUSEnabled() ? tdav_codec_id_t.tdav_codec_id_opus.swigValue() : 0)
                        | (accountCollection.get(i).isG722Enabled() ? tdav_codec_id_t.tdav_codec_id_g722.swigValue() : 0)
                        | (accountCollection.get(i).isG729ABEnabled() ? tdav_codec_id_t.tdav_codec_id_g729ab.swigValue() : 0)
                        | (accountCollection.get(i).isAMRNBOAEnabled() ? tdav_codec_id_t.tdav_codec_id_amr_nb_oa.swigValue() : 0)
                        | (accountCollection.get(i).isAMRNBBEEnabled() ? tdav_codec_id_t.tdav_codec_id_amr_nb_be.swigValue() : 0)
                        | (accountCollection.get(i).isSPEEXNBEnabled() ? tdav_codec_id_t.tdav_codec_id_speex_nb.swigValue() : 0)
                        | (accountCollection.get(i).isSPEEXWBEnabled() ? tdav_codec_id_t.tdav_codec_id_speex_wb.swigValue() : 0)
                        | (accountCollection.get(i).isSPEEXUWBEnabled() ? tdav_codec_id_t.tdav_codec_id_speex_uwb.swigValue() : 0)
                        | (accountCollection.get(i).isILBCEnabled() ? tdav_codec_id_t.tdav_codec_id_ilbc.swigValue() : 0)
                        | (accountCollection.get(i).isH264BPEnabled() ? tdav_codec_id_t.tdav_codec_id_h264_bp.swigValue() : 0)
                        | (accountCollection.get(i).isH264MPEnabled() ? tdav_codec_id_t.tdav_codec_id_h264_mp.swigValue() : 0)
                        | (accountCollection.get(i).isH263PEnabled() ? tdav_codec_id_t.tdav_codec_id_h263p.swigValue() : 0)
						| (accountCollection.get(i).isH263Enabled() ? tdav_codec_id_t.tdav_codec_id_h263.swigValue() : 0)
                        | (accountCollection.get(i).isVP8Enabled() ? tdav_codec_id_t.tdav_codec_id_vp8.swigValue() : 0)
                        | (accountCollection.get(i).isMP4VESEnabled() ? tdav_codec_id_t.tdav_codec_id_mp4ves_es.swigValue() : 0)
                        | (accountCollection.get(i).isTHEORAEnabled() ? tdav_codec_id_t.tdav_codec_id_theora.swigValue() : 0);
                accountServiceCollection.get(i).putInt(NgnAccountEntry.MEDIA_CODECS, audio_video_enabled);
			
				
				// The commit result is not acted on; registration goes ahead either way.
				if(accountServiceCollection.get(i).commit()){}
				// Create accounts
				getInstance().setAccountServiceCollection(accountServiceCollection);
				// Together with the line above, this installs the list built so far on the engine
				// and starts it on every pass of the loop, so after the last pass every entry has
				// been installed.
				getInstance().startAccountServiceCollection();
				
				// The address passed to register ends up as the general account's public IP when
				// the TSM tunnel is enabled, and an empty string otherwise.
				String ip = "";
				
				if(!TextUtils.isEmpty(ip))
				{
					ip = "";
				}
				else
				{
					if (generalAccount.isTsmTunelEnabled()) {
						ip = generalAccount.getPublicIp();
					} else {
						ip = "";
					}
				}

                // A failed register ends the method with false before i advances.
                if (sipSer.register(EvberenSipClient.getContext(), accountServiceCollection.get(i), ip)) {

                } else {
                    return false;
                }

                i++;
			}
			
			return true;
			

		}
		
		return success;
	}
	
	/**
	 * Unregisters every registered SIP service. Returns true when the engine is started and the
	 * loop finishes. Returns false when the engine is not started or any call throws, and in that
	 * case the later services are left as they were.
	 */
	public boolean sendMultipleUnRegister()
	{
		boolean success = false;
		if(isStarted()){
			try {
				for(INgnSipService sipSer: getSipServiceCollection()){
					if(sipSer.isRegistered()){
						sipSer.unRegister();
					}
				}
				
				success = true;
			} catch (Exception e) {
				
			}
		}
		return success;
	}
	
	/**
	 * Sends each digit two ways: as a SIP INFO body with the Signal and a 250 ms duration under
	 * application/dtmf-relay, and through the session's own DTMF call. A null session sends
	 * nothing.
	 */
	public void sendDTMF (NgnAVSession avSession, int digit)
	{
		if(avSession != null){
			final String digitText = Integer.toString(digit);
			avSession.sendInfo("Signal="+digitText+"\r\n" +"Duration=250\r\n", "application/dtmf-relay");
			avSession.sendDTMF(digit);
		}
	
	}
	
	/**
	 * Reduces a SIP URI or dialled string to digits and *, # and +. For "sip:+386 1 234@host", the
	 * second colon-separated part is "+386 1 234@host", the part before "@" is "+386 1 234", and
	 * filtering gives "+3861234". Null or empty input returns null.
	 */
	public String validateNumber(String number)
	{

		if(NgnStringUtils.isNullOrEmpty(number)){
			number = null;
		}
		else{
			if(number.contains(":")){
				number = number.split(":")[1];
			}
			
			if(number.contains("@")){
				number = number.split("@")[0];
			}
			
			// Removes everything except digits, *, # and +, so spaces, dashes and letters are
			// dropped.
			number = number.replaceAll("[^*#+0-9]", "").trim();

		}
		
		return number;
	}
	
	/**
	 * Places an outgoing call on the SIP stack at accNum and returns its session. It returns null
	 * when the account's password is empty, it has no account service, the number equals the
	 * account's display name, no usable SIP URI results, or another call is active and not held.
	 * The while(true) is only a block that each check leaves with break.
	 */
	private NgnAVSession call(final String phoneNumber, boolean videoCall, int accNum){

        NgnAVSession avSession = null;

        Account account = EvberenSipClient.getAccountPreferences(Account.getPreferencesTag(accNum));

        while(true) {
            if ("".equals(account.getSipPassword())) {
                break;
            }

            if (getInstance().getAccountServiceCollection().get(accNum) == null) {
                break;
            }

            if(account.getDisplayName().equals(phoneNumber))
            {
                break;
            }

            // validateNumber strips the input to dial characters before the library turns it into
            // a SIP URI.
            String validUri = NgnUriUtils.makeValidSipUri(validateNumber(phoneNumber));

            if (validUri == null) {
                break; // break to exit loop
            }

            // Any URI containing the text "null" is rejected.
            if (validUri.contains("null")) {
                break;
            }

            // Create call session only if there is no other active, unheld call
            final NgnAVSession activeSession = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
                @Override
                public boolean apply(NgnAVSession session) {
                    return (session != null && session.isActive() && !session.isLocalHeld() && !session.isRemoteHeld());
                }
            });

            // A call held locally or remotely does not block a new one. Only an active, unheld
            // session does, and then null is returned without dialling.
            if (activeSession == null) {
                // A video call uses AudioVideo media; otherwise the session is audio only.
                if (videoCall) {
                    avSession = NgnAVSession.createOutgoingSession(getSipServiceCollection().get(accNum).getSipStack(), NgnMediaType.AudioVideo);
                } else {
                    avSession = NgnAVSession.createOutgoingSession(getSipServiceCollection().get(accNum).getSipStack(), NgnMediaType.Audio);
                }
                avSession.setRemotePartyUri(validUri);

                // Make call
                avSession.makeCall(validUri);

                // Reports the new session id, and "video" or "audio", after the call is placed.
                HockeyApp.sendNewCall(Long.toString(avSession.getId()), videoCall ? "video" : "audio");
                break;

            } else {
                break;
            }
        }
        return avSession;
    }

	/**
	 * Dials 112 and 113 through the device phone app when telephony exists. The returned session
	 * is then null, as it also is when no app handles the call intent. Other numbers, or any
	 * number on a device without telephony, go through call as audio.
	 */
	public NgnAVSession makeVoiceCall(final String remotePartyUri, int accNum) {
		NgnAVSession session = null;
		// Emergency numbers go through the regular phone when telephony is available
		if (EvberenSipClient.hasTelephony() && (remotePartyUri.equals("112") || remotePartyUri.equals("113")))
		{
			try {
				final Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:"+remotePartyUri));
				// NEW_TASK is required because the intent is started from the application context
				// rather than from an activity.
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				EvberenSipClient.getContext().startActivity(callIntent);
			}catch (ActivityNotFoundException e) {

			}
		}
		else
		{
			session = call(remotePartyUri, false, accNum);
		}
		return session;
	}

    /**
     * Enables remote call control for the chosen terminal and then, if confirmation arrives within
     * about five seconds, starts an audio call on the main thread. The terminal is found by
     * matching the saved RCC terminal label. With no match, a selection dialog is shown instead of
     * a forwarding request, but the wait still runs. Registering with EventBus lets
     * onFeatureCodesSettingsChange set the flag that the waiting thread polls.
     */
    public void makeRemoteCall(final Activity activity, FragmentTransaction ft, Engine engine, final String remotePartyUri, int accNum)
    {
        try {
            // EventBus throws when an object is registered twice; that exception is swallowed so a
            // repeated call carries on.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }

        String activeTerminalLabel = EvberenSipClient.getGeneralAccountPreferences().getRccTerminal();
        List<Terminal> terminalList = EvberenSipClient.getTerminals();
        Terminal activeTerminal = null;
        for (Terminal t : terminalList) {
            // activeTerminalLabel must be non-null, since equals is called on it.
            if (activeTerminalLabel.equals(t.getTerminalLabel()))
            {
                activeTerminal = t;
                break;
            }
        }

        if (activeTerminal == null) {

            RccTerminalDialog dialog = new RccTerminalDialog();
            dialog.show(ft, "RccTerminalDialog");

        } else {

            // Builds a forwarding request from the current display name to the terminal's number
            // under the RCC id, and sends it as an XML subscribe.
            String xml = FeatureCodes.getInstance().createForwarding(getInstance().getDisplayName(),
                    Constants.RCC_ID, activeTerminal.getTerminalDn(), null, true);
            FeatureCodes.getInstance().subscribeXml(xml.getBytes());

        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Wait up to 10 * 500 ms for the RCC status to be confirmed
                int time = 0;
                // A confirmation arriving at 1.2 s is seen on the fourth check, after three
                // sleeps, about 1.5 s in. With no confirmation, the loop exits when time reaches
                // 10, after ten sleeps.
                while (true) {
                    if (EvberenSipClient.isRccEnabled)
                        break;

                    if (time >= 10)
                        break;

                    time++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Handler mainHandler = new Handler(activity.getMainLooper());
                // Unregistering here stops later settings events from reaching this engine through
                // this subscription.
                EventBus.getDefault().unregister(Engine.this);
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read again on the main thread. The call starts only if it
                        // was set; otherwise nothing happens.
                        if (EvberenSipClient.isRccEnabled)
                            EvberenSipClient.startAudioCall(activity, remotePartyUri, engine, accNum);
                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }

    /**
     * Sets the static flag only when the status shows RCC enabled; a disabled status leaves the
     * flag as it was.
     */
    @Subscribe
    public void onFeatureCodesSettingsChange(FeatureCodesSettings featureCodesSettings) {
        if (featureCodesSettings.isRccStatus()) EvberenSipClient.isRccEnabled = true;
    }

	/**
	 * Same checks and return rules as makeVoiceCall's SIP path, but with audio and video media and
	 * no emergency branch.
	 */
	public NgnAVSession makeVideoCall(final String remotePartyUri, int accNum){		
		return call(remotePartyUri, true, accNum);
	}
	
	/**
	 * Sends the message as a 3GPP SMS to each number over the stack at accNum, returning true only
	 * when every send succeeds. Returns false when the account's password is empty, it has no
	 * account service, or the list is null; an empty list gives true. The first number that yields
	 * no usable SIP URI sets false and ends the loop, so later numbers are skipped while earlier
	 * sends stand. Numbers go straight to makeValidSipUri without validateNumber.
	 */
	public Boolean sendSMS(String message, ArrayList<String> contactNumbers, int accNum){
		
		Boolean ret = true ;
		
		Account account = EvberenSipClient.getAccountPreferences(Account.getPreferencesTag(accNum));
		
		while (true){
			
		if ("".equals(account.getSipPassword())) {
			ret=false;
			break;
		}
		
		if (getInstance().getAccountServiceCollection().get(accNum) == null) {
			ret=false;
			break; 
		}
	
		if(contactNumbers!=null){	
			
		for (String phoneNumber : contactNumbers){
			final String validUri = NgnUriUtils.makeValidSipUri(phoneNumber);
		
				if (validUri == null) {
					ret=false;
					break; // break to exit loop
				}
			
	
				if(validUri.contains("null")){
					ret=false;
					break;
				}
			   
				// Create messaging session
				NgnMessagingSession messagingSession = NgnMessagingSession.createOutgoingSession(getSipServiceCollection().get(accNum).getSipStack(), validUri);

			
				// Send SMS
				ret &= messagingSession.sendTextMessage(message, "application/vnd.3gpp.sms");	
				
			}
		
			
		}
		else
		{
			ret=false;
			break;
		}
		
		// Reached after the for loop ends or breaks; it leaves the while, which only serves as a
		// block for the early checks.
		break;
		}
		
		return ret;
		
	}
	
	
	/**
	 * Same checks, loop and result rules as sendSMS, but each message uses sendTextMessage's
	 * default content type instead of the 3GPP SMS type.
	 */
	public Boolean sendIM(String message, ArrayList<String> contactNumbers, int accNum){

		Boolean ret = true;

		Account account = EvberenSipClient.getAccountPreferences(Account.getPreferencesTag(accNum));
		
		while (true){
			
		if ("".equals(account.getSipPassword())) {
			ret=false;
			break;
		}
		
		if (getInstance().getAccountServiceCollection().get(accNum) == null) {
			ret=false;
			break; // break to exit loop
		}

		if(contactNumbers!=null){	
			
			for (String phoneNumber : contactNumbers){
				
				final String validUri = NgnUriUtils.makeValidSipUri(phoneNumber);
			
					if (validUri == null) {
						ret=false;
						break; // break to exit loop
					}
				

					if(validUri.contains("null")){
						ret=false;
						break;
					}
				   
					// Create messaging session
					NgnMessagingSession messagingSession = NgnMessagingSession.createOutgoingSession(getSipServiceCollection().get(accNum).getSipStack(), validUri);

					// Send the message
					ret &= messagingSession.sendTextMessage(message);
			}
			
		}
		else
		{
			ret=false;
			break;
		}
		

			break;
		}
		
		return ret;

	}
	
	/**
	 * Opens a file-transfer MSRP session per number and sends the file at path, with the same
	 * checks and result rules as sendSMS.
	 */
	public Boolean sendFile(String path, ArrayList<String> contactNumbers, int accNum){

		Boolean ret = true;

		Account account = EvberenSipClient.getAccountPreferences(Account.getPreferencesTag(accNum));
		
		while (true){
			
		if ("".equals(account.getSipPassword())) {
			ret=false;
			break;
		}
		
		if (getInstance().getAccountServiceCollection().get(accNum) == null) {
			ret=false;
			break; // break to exit loop
		}

		if(contactNumbers!=null){	
			
			for (String phoneNumber : contactNumbers){
				
				final String validUri = NgnUriUtils.makeValidSipUri(phoneNumber);
			
					if (validUri == null) {
						ret=false;
						break; // break to exit loop
					}
				

					if(validUri.contains("null")){
						ret=false;
						break;
					}
				   
					// Create file transfer session
					NgnMsrpSession msrpSession = NgnMsrpSession.createOutgoingSession(getSipServiceCollection().get(accNum).getSipStack(), NgnMediaType.FileTransfer, validUri);

					// Send the file
					ret &= msrpSession.sendFile(path);
			}
			
		}
		else
		{
			ret=false;
			break;
		}
		

			break;
		}
		
		return ret;

	}
	
	/**
	 * Opens an MSRP session per number and sends the text as an MSRP message, with the same checks
	 * and result rules as sendSMS.
	 */
	public Boolean sendMsrp(String message, ArrayList<String> contactNumbers, int accNum){

		Boolean ret = true;

		Account account = EvberenSipClient.getAccountPreferences(Account.getPreferencesTag(accNum));
		
		while (true){
			
		if ("".equals(account.getSipPassword())) {
			ret=false;
			break;
		}
		
		if (getInstance().getAccountServiceCollection().get(accNum) == null) {
			ret=false;
			break; // break to exit loop
		}

		if(contactNumbers!=null){	
			
			for (String phoneNumber : contactNumbers){
				
				final String validUri = NgnUriUtils.makeValidSipUri(phoneNumber);
			
					if (validUri == null) {
						ret=false;
						break; // break to exit loop
					}
				

					if(validUri.contains("null")){
						ret=false;
						break;
					}
				   
					// Create MSRP session
					NgnMsrpSession msrpSession = NgnMsrpSession.createOutgoingSession(getSipServiceCollection().get(accNum).getSipStack(), NgnMediaType.Msrp, validUri);

					// Send the message
					ret &= msrpSession.SendMessage(message);
			}
			
		}
		else
		{
			ret=false;
			break;
		}
		

			break;
		}
		
		return ret;

	}
	
	/**
	 * Stops the stacks in list order and halts at the first one that fails, returning false.
	 * Returns true when every stack stops or the list is empty.
	 */
	public boolean stopSipStackCollection()
	{
		boolean stopped = true;
		
		for(INgnSipService sipSer: getSipServiceCollection()){
				stopped = sipSer.stopStack();
				
				if(!stopped)
					break;
		}
		
		return stopped;

	}
	
	/**
	 * True when at least one SIP service reports registered; an empty collection gives false.
	 */
	public boolean isRegisteredCollection()
	{
		boolean registered = false;
		byte numberOfRegisterdAccounts = 0;
		
		if(getSipServiceCollection().size() > 0){
			for(INgnSipService sipSer: getSipServiceCollection()){
				
				if(sipSer.isRegistered()){
					
					numberOfRegisterdAccounts++;
				}
			}
			
			if(numberOfRegisterdAccounts != 0)
			{
				registered = true;
			}
		}
		
		
		return registered;
	}
	
	/**
	 * Returns false when no SIP service is registered. In that case it also shows a no-network
	 * alert, unless a tunnel reset is in progress.
	 */
	public boolean checkConnectivity()
	{
		boolean connected = true;
		
		if(!isRegisteredCollection()){
			
			if(!EvberenSipClient.resetingTunelInProcess())
			{
				CroutonNotification.getInstance().showCroutonMessage(EvberenSipClient.getContext().getString(R.string.no_network), Style.ALERT);
			}
			
			connected = false;
			
		}
		
		return connected;
	}
	
	


	/**
	 * Returns the history service's list directly, without filtering.
	 */
	public List<NgnHistoryEvent> getHistoryEvents()
	{
		final INgnHistoryService historyService = getHistoryService();
		return historyService.getEvents();
	}
	
	/**
	 * Keeps only the events with the given status, in the service's order; a status with no events
	 * gives an empty list.
	 */
	public List<NgnHistoryEvent> getHistoryEvents(final StatusType statusType)
	{
		final INgnHistoryService historyService = getHistoryService();
		
		final List<NgnHistoryEvent> historyEventsByType = new ArrayList<NgnHistoryEvent>();
		final List<NgnHistoryEvent> fullHistoryEvents = historyService.getEvents();
		for(NgnHistoryEvent event : fullHistoryEvents){
			// add event if it matches the requested type
			if(event.getStatus() == statusType){
				historyEventsByType.add(event);
			}
		}
		
		return historyEventsByType;
	}
	
	/**
	 * location is passed to deleteEvent unchanged.
	 */
	public void removeHistoryEvent(int location)
	{
		final INgnHistoryService historyService = getHistoryService();
			
		historyService.deleteEvent(location);
	}
	
	/**
	 * Clears every history event through the service.
	 */
	public void removeAllHistory()
	{
		final INgnHistoryService historyService = getHistoryService();
		historyService.clear();
	}
	
	/**
	 * Index 0 is treated as the latest event. The history must not be empty, since get(0) on an
	 * empty list throws.
	 */
	public NgnHistoryEvent getLastHistoryEvent()
	{
		final INgnHistoryService historyService = getHistoryService();
		
		return historyService.getEvents().get(0);
		
	}
	
	/**
	 * Returns the first Outgoing event in list order, matching getLastHistoryEvent's use of index
	 * 0, or null when there is none.
	 */
	public NgnHistoryEvent getLastOutgoingHistoryEvent()
	{
		final INgnHistoryService historyService = getHistoryService();
		NgnHistoryEvent historyEvent = null;
		
		List<NgnHistoryEvent> historyEvents = historyService.getEvents();
		
		for (int i=0; i<historyEvents.size(); i++) {
			if(historyEvents.get(i).getStatus() == StatusType.Outgoing)
			{
				historyEvent = historyEvents.get(i);
				break;
			}
		}
		
		return historyEvent;
		
	}
	

	/**
	 * position must lie within the list, or get throws.
	 */
	public NgnHistoryEvent getHistoryEvent(int position)
	{
		NgnHistoryEvent historyEvent = null;
		final INgnHistoryService historyService = getHistoryService();
		
		historyEvent = historyService.getEvents().get(position);
		
		return historyEvent;
	}
	
	
	public String getImpu()
	{
		final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		// The active account index from the general preferences selects the account service whose
		// public identity is read; an unset value gives "".
		return getInstance().getAccountServiceCollection().get(generalAccount.getActiveSipAccount()).getString(NgnAccountEntry.IDENTITY_IMPU, "");
	}
	
	public String getImpi()
	{
		final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		// Same active-index lookup as getImpu, reading the private identity.
		return getInstance().getAccountServiceCollection().get(generalAccount.getActiveSipAccount()).getString(NgnAccountEntry.IDENTITY_IMPI, "");
	}
	
	public String getDisplayName()
	{
		final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		// Same active-index lookup, reading the display name that makeRemoteCall puts into the
		// forwarding request.
		return getInstance().getAccountServiceCollection().get(generalAccount.getActiveSipAccount()).getString(NgnAccountEntry.IDENTITY_DISPLAY_NAME, "");
	}
	
	public NgnSipStack getSipStack()
	{
		final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		// The same active index selects from the SIP service list, so the two lists must stay
		// aligned by index.
		return getInstance().getSipServiceCollection().get(generalAccount.getActiveSipAccount()).getSipStack();
	}

	/**
	 * Shows a missed-call notification when the latest history event is a missed call, naming the
	 * caller by resolved contact name or by the raw display name. Any exception, such as an empty
	 * history, is swallowed and nothing is shown.
	 */
	public void notifyMissedCall() {
		try {
			String number = getLastHistoryEvent().getDisplayName();
			if (getLastHistoryEvent().getStatus() != StatusType.Missed) return;

			// phoneNumberResolver maps the number to a contact name; a null or empty result falls
			// back to the display name.
			String name = MainService.phoneNumberResolver.get(getLastHistoryEvent().getDisplayName());

			if (TextUtils.isEmpty(name))
				name = getLastHistoryEvent().getDisplayName();

			showMCNotif(R.drawable.stat_notify_missed_call, MainActivity.getActivity().getString(R.string.missedcall_notification) + ": " + name);

		} catch (Exception e) {

		}
	}

	/**
	 * Returns the language choices from the language_settings resource array.
	 */
	public String[] getLanguages() {
		String[] languages = NgnApplication.getContext().getResources().getStringArray(R.array.language_settings);
		return languages;
	}
	
		/**
		 * The public-IP callback is empty; sendMultipleRegister reads the public IP from the
		 * general account instead.
		 */
		@Override
		public void found(String ip) {
		}

    /**
     * Pings a fixed host once through the system ping binary and returns true only on exit code 0.
     * It blocks the calling thread until ping exits; a failed launch or an interruption is logged
     * and gives false.
     */
    public boolean isConnectedToInternet() {
        boolean mReturnvalue = false;
        Runtime mRuntime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = mRuntime.exec("/system/bin/ping -c 1 8.8.8.8");
            int mExitValue = mIpAddrProcess.waitFor();
            mIpAddrProcess.destroy();
            if (mExitValue == 0) {
                return true;
            } else {
                return false;
            }
        } catch (InterruptedException ignore) {
            Log.i(TAG,"isconnectedinternet " + ignore.getMessage());
        } catch (IOException e) {
            Log.i(TAG,"isconnectedinternet " + e.getMessage());

        }
        return mReturnvalue;
    }
}
