/*
 * Acts as the app's Application object and as a static helper hub for the SIP client. The
 * constructor tracks the foreground activity, and onCreate publishes the instance. The helpers
 * fall into a few groups: typed reads and writes of settings in SharedPreferences files, lookups
 * in the device contacts and in LDAP that fill text and image views, cached system services and
 * fonts, and starting calls that open the call screen. Most helpers go through getContext() and
 * the preference tags, so they work only after the base application has a context. They share
 * static caches: personalAvatar, generalAccount, deviceURN, the fonts and the MainService resolver
 * maps.
 */
package si.evberen.sip.client;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.sip.NgnAVSession;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.LdapSortOptions;
import si.evberen.sip.client.data.Terminal;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.idms.ThreadedIdmsRequest;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.util.StringUtils;

public class EvberenSipClient extends NgnApplication {
	/**
	 * Set in onCreate rather than in the constructor, so code that runs during construction sees
	 * null here.
	 */
	public static EvberenSipClient instance;
	/**
	 * Assigned a fixed provisioning endpoint in the constructor and handed out by
	 * getIdmsServerAddress.
	 */
	public static String idmsServerAddress;
	private static final String TAG = EvberenSipClient.class.getCanonicalName();

	private static TelephonyManager telephonyManager;
	private static WifiManager wifiManager;
	private static Vibrator vibrator;
	/**
	 * Process-wide flag that only setResetingTunelInProcess writes and resetingTunelInProcess
	 * reads; nothing in this class acts on it.
	 */
	private static boolean resetTunelInProcess = false;
	/**
	 * Vibrator pattern of alternating wait and vibrate times in milliseconds: start at once,
	 * vibrate 500 ms, then pause 1000 ms. vibrateOn repeats it from index 0, and
	 * vibrateNotification plays it once.
	 */
	private static long[] vibratePattern = { 0, 500, 1000 };
	public static LdapSortOptions sortOptions = LdapSortOptions.Alphabetically;
	public static int SIP_ACCOUNT_SELECTED;
	public static final String FAQ_URL = "http://faq.provider.example";
	public static final String USER_GUIDE_URL = "";

	/**
	 * The three typefaces load from assets on first use and are then reused, so each font file is
	 * read once per process.
	 */
	private static Typeface normalFont;
	private static Typeface boldFont;
	private static Typeface mediumFont;

	/**
	 * Avatar of the signed-in user, cached after the first successful download by
	 * DownloadImageTask. Once it is set, later tasks return it without going to the network.
	 */
	public static Bitmap personalAvatar;

	// Delegates to the platform's default hostname check.
	public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * True only while some activity is between onResume and onPause. It drops to false briefly
	 * while one activity pauses and the next resumes.
	 */
	public static boolean isAppVisible = false;
	public Context context;
	/**
	 * The activity that resumed most recently. It is not cleared on pause or destroy, so it can
	 * point at an activity that is no longer shown.
	 */
	public Activity activeActivity;
	public static boolean isRccEnabled = false;

	public EvberenSipClient() {
		super();
		Log.d(TAG, "Sample SIP client application context initialized.");
		idmsServerAddress = "https://dms.provider.example/sa/dms/itphonem/provision";
		// The callbacks watch every activity of the app, so activeActivity and isAppVisible
		// reflect whichever screen resumed or paused last. All the other lifecycle events are
		// ignored.
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityStopped(Activity activity) {}
                        @Override
                        public void onActivityStarted(Activity activity) {}
                        @Override
                        public void onActivitySaveInstanceState(Activity activity,
                                Bundle outState) {}
                        @Override
                        public void onActivityResumed(Activity activity) {
                        	activeActivity = activity;
                        	isAppVisible = true;
                        }
                        @Override
                        public void onActivityPaused(Activity activity) {
                        	isAppVisible = false;
                        }
                        @Override
                        public void onActivityDestroyed(Activity activity) {}
                        @Override
                        public void onActivityCreated(Activity activity,
                                Bundle savedInstanceState) {
                        }
                    });
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is kept in a field for callers that hold the instance. The
		// static helpers go through NgnApplication.getContext() instead.
		context = getApplicationContext();
		// instance stays null until the platform has run onCreate, so getInstance() returns null
		// before then.
		EvberenSipClient.instance = this;
		Log.i(TAG, "package name: " + getApplicationContext().getPackageName());
	}

	public Context getApplicationContext() {
		return super.getApplicationContext();
	}

	public static EvberenSipClient getInstance() {
		return instance;
	}

	/**
	 * Looks up the service on first call and caches it statically. If that first call comes before
	 * the base application has a context, it fails.
	 */
	public static TelephonyManager getTelephonyManager() {
		if (telephonyManager == null) {
			telephonyManager = ((TelephonyManager) getContext().getSystemService(TELEPHONY_SERVICE));
		}
		return telephonyManager;
	}

	public static WifiManager getWifiManager() {
		if (wifiManager == null) {
			wifiManager = ((WifiManager) getContext().getSystemService(WIFI_SERVICE));
		}
		return wifiManager;
	}

	/**
	 * Reports true only when Wi-Fi is switched on and associated with a network. A network id of
	 * -1 means no current association, so Wi-Fi that is on but not joined counts as not connected.
	 */
	public static boolean isWifiConnected() {
		boolean connected = false;
		WifiManager wifiManager = getWifiManager();
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo.getNetworkId() != -1) {
				connected = true;
			}
		}
		return connected;
	}

	public static void setResetingTunelInProcess(boolean status) {
		resetTunelInProcess = status;
	}

	public static boolean resetingTunelInProcess() {
		return resetTunelInProcess;
	}

	public static Vibrator getVibrator() {
		if (vibrator == null) {
			vibrator = ((Vibrator) getContext().getSystemService(VIBRATOR_SERVICE));
		}
		return vibrator;
	}

	/**
	 * Calls the getter first so the static field is filled, then reads the field directly. Returns
	 * true only when an ICC card, meaning a SIM, is present.
	 */
	public static boolean hasTelephony() {
		getTelephonyManager();
		return telephonyManager != null && telephonyManager.hasIccCard() == true;
	}

	/**
	 * The avatar string is Base64 image data, such as an LDAP photo attribute or a DB value. Null
	 * or empty shows the 48 px placeholder. If the bytes do not decode to an image, BitmapFactory
	 * returns null and the view is left with no image.
	 */
	public static void setAvatar(String avatar, ImageView view) {
		if (TextUtils.isEmpty(avatar)) {
			view.setImageResource(R.drawable.avatar_48);
		} else {
			byte[] decoded = Base64.decode(avatar, Base64.DEFAULT);
			Bitmap avatarBitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
			view.setImageBitmap(avatarBitmap);
		}
	}

	/**
	 * Same decoding as setAvatar but with no placeholder: null or empty input, or bytes that are
	 * not an image, give null.
	 */
	public static Bitmap getAvatarBitmap(String avatar) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(avatar)) {
			byte[] decoded = Base64.decode(avatar, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
		}
		return bitmap;
	}

	/**
	 * Loads the user's own avatar off the UI thread and sets it on the given ImageView. The result
	 * is cached in personalAvatar for every later task.
	 */
	public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Only urls[0] is used. The request uses HTTP Basic auth built from the DMS user name and
		 * password in the general account, and the body is expected to be the Base64 text of the
		 * image. Any exception is logged and gives null, which onPostExecute turns into the
		 * placeholder.
		 */
		protected Bitmap doInBackground(String... urls) {
			if (personalAvatar != null) {
				return personalAvatar;
			}
			String urldisplay = urls[0];
			try {
				URL url = new URL(urldisplay);
				// Shares the static generalAccount with getActiveSipAccount, so whichever copy was
				// loaded last supplies the credentials.
				if (generalAccount == null) {
					generalAccount = getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
				}
				String credentials = generalAccount.getDmsUserName() + ":" + generalAccount.getDmsPassword();
				// NO_WRAP keeps the encoded credentials on one line, as an HTTP header value
				// needs. For example, "u:p" becomes "dTpw".
				String encoding = new String(Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setHostnameVerifier(DO_NOT_VERIFY);
				con.setRequestMethod("GET");
				con.setRequestProperty("Authorization", "Basic " + encoding);
				// Opening the input stream sends the request. Error statuses show up as an
				// IOException here, which the catch turns into null.
				InputStream inStream = con.getInputStream();
				con.getResponseCode();
				String response = IOUtils.toString(inStream);
				byte[] decoded = Base64.decode(response, Base64.DEFAULT);
				// The decoded bitmap is stored before it is returned, so a successful download
				// fills the cache even if the view is gone.
				personalAvatar = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()));
				return null;
			}
			return personalAvatar;
		}

		/**
		 * Runs on the UI thread. The fallback image is read through MainActivity's activity, so
		 * that activity must exist when the task finishes.
		 */
		protected void onPostExecute(Bitmap result) {
			Bitmap bitmap;
			if (result == null) {
				bitmap = BitmapFactory.decodeResource(MainActivity.getActivity().getResources(),
						R.drawable.avatar_48);
			} else {
				bitmap = result;
			}
			bmImage.setImageBitmap(bitmap);
		}
	}

	/**
	 * Writes every field of the general account into the named preferences file in one commit.
	 * Each key must match the one read in getGeneralAccountPreferences, or the value falls back to
	 * its default on the next load. The VCC values and rcc_terminal are not written here; their
	 * own setters store them.
	 */
	public static void saveGeneralAccountPreferences(GeneralAccount account, String preferencesTag) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(preferencesTag, MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("mobile_allowed", account.isMobileAllowed());
		editor.putString("license", account.getLicense());
		editor.putInt("active_sip_account", account.getActiveSipAccount());
		editor.putString("dms_user_name", account.getDmsUserName());
		editor.putString("dms_password", account.getDmsPassword());
		editor.putBoolean("hd_mode_enabled", account.getHdModeEnabled());
		editor.putString("advertisement_url", account.getAdvertisementUrl());
		editor.putString("avatar_url", account.getAvatarUrl());
		editor.putInt("favorites_limit", account.getFavoritesLimit());
		editor.putBoolean("wp_access_enabled", account.isWpAccessEnabled());
		editor.putString("wp_auth_url", account.getWpAuthUrl());
		editor.putString("wp_login_url", account.getWpLoginUrl());
		editor.putString("app_upgrade_url", account.getAppUpgradeUrl());
		editor.putString("sip_realm", account.getSipRealm());
		editor.putString("sip_registrar", account.getSipRegistrar());
		editor.putString("sip_realm_no_tsm", account.getSipRealmNoTsm());
		editor.putString("sip_registrar_no_tsm", account.getSipRegistrarNoTsm());
		editor.putInt("sip_registrar_port", account.getSipRegistrarPort());
		editor.putString("sip_transport", account.getSipTransport());
		editor.putInt("sip_registration_timeout", account.getSipRegistrationTimeout());
		editor.putBoolean("network_use_wifi", account.getNetworkUseWifi());
		editor.putBoolean("network_use_3G", account.getNetworkUse3G());
		editor.putString("ldap_name", account.getLdapName());
		editor.putString("ldap_server", account.getLdapServer());
		editor.putInt("ldap_port", account.getLdapPort());
		editor.putString("ldap_user_name", account.getLdapUserName());
		editor.putString("ldap_password", account.getLdapPassword());
		editor.putBoolean("ldap_secure", account.isLdapSecure());
		editor.putString("ldap_authentication_method", account.getLdapAuthenticationMethod());
		editor.putString("ldap_base_dn", account.getLdapBaseDn());
		editor.putInt("ldap_max_hits", account.getLdapMaxHits());
		editor.putString("ldap_display_name_field", account.getLdapDisplayNameField());
		editor.putString("ldap_first_name_field", account.getLdapFirstNameField());
		editor.putString("ldap_last_name_field", account.getLdapLastNameField());
		editor.putString("ldap_middle_name_field", account.getLdapMiddleNameField());
		editor.putString("ldap_department_field", account.getLdapDepartmentField());
		editor.putString("ldap_phone_number_field", account.getLdapPhoneNumberField());
		editor.putString("ldap_short_number_field", account.getLdapShortNumberField());
		editor.putString("ldap_mobile_number_field", account.getLdapMobileNumberField());
		editor.putString("ldap_short_mobile_number_field", account.getLdapShortMobileNumberField());
		editor.putString("ldap_mail_field", account.getLdapMailField());
		editor.putString("ldap_title_field", account.getLdapTitleField());
		editor.putString("ldap_photo_field", account.getLdapPhotoField());
		editor.putString("ldap_unique_id", account.getLdapUniqueIdField());
		editor.putString("ldap_presence_id", account.getLdapPresenceIdField());
		editor.putInt("ldap_click_action", account.getDefaultLdapClickAction());
		editor.putInt("presence_status", account.getPresenceStatus());
		editor.putString("presence_note", account.getPresenceNote());
		editor.putString("locale_code", account.getLocaleCode());
		editor.putBoolean("tunel_enabled", account.isTsmTunelEnabled());
		editor.putString("tunel_ip", account.getTsmTunelIp());
		editor.putInt("tunel_port", account.getTsmTunelPort());
		editor.putString("tunel_transport_type", account.getTsmTunelTransportType());
		editor.putInt("tunel_redundancy_level", account.getTsmTunelRedundancy());
		editor.putString("tunel_sip_server_ip", account.getTsmTunelServerIp());
		editor.putString("public_ip_service_url", account.getPublicIpServiceUrl());
		editor.putString("public_ip", account.getPublicIp());
		editor.putString("call_center_call_number", account.getCallCenterCallNumber());
		editor.putString("balance_ussd", account.getBalanceNumber());
		editor.putString("remaining_minutes_ussd", account.getRemainingMinutesNumber());
		editor.putString("recharge_button_url", account.getRechargeButtonUrl());
		editor.putBoolean("test_call_enabled", account.isTestCallEnabled());
		editor.putString("test_call_number", account.getTestCallNumber());
		editor.putBoolean("registration_without_tunel", account.isRegistrationWithoutTunel());
		editor.putString("tunel_ip_backup", account.getTsmTunelIpBackup());
		// commit() writes synchronously, so a read straight after this call sees the new values.
		editor.commit();
	}

	/**
	 * Builds a fresh GeneralAccount from the named preferences file. Each missing key takes the
	 * default shown, for example port 5060, transport UDP, registration timeout 3600, LDAP port
	 * 389 and 50 LDAP hits. Nothing is cached; each call reads the file again.
	 */
	public static GeneralAccount getGeneralAccountPreferences(String preferencesTag) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(preferencesTag, MODE_PRIVATE);
		GeneralAccount account = new GeneralAccount();
		account.setMobileAllowed(sharedPreferences.getBoolean("mobile_allowed", false));
		account.setLicense(sharedPreferences.getString("license", ""));
		account.setActiveSipAccount(sharedPreferences.getInt("active_sip_account", 0));
		account.setDmsUserName(sharedPreferences.getString("dms_user_name", ""));
		account.setDmsPassword(sharedPreferences.getString("dms_password", ""));
		account.setHdModeEnabled(sharedPreferences.getBoolean("hd_mode_enabled", false));
		account.setAdvertisementUrl(sharedPreferences.getString("advertisement_url", ""));
		account.setAvatarUrl(sharedPreferences.getString("avatar_url", ""));
		account.setFavoritesLimit(sharedPreferences.getInt("favorites_limit", 0));
		account.setWpAccessEnabled(sharedPreferences.getBoolean("wp_access_enabled", false));
		account.setWpAuthUrl(sharedPreferences.getString("wp_auth_url", ""));
		account.setWpLoginUrl(sharedPreferences.getString("wp_login_url", ""));
		account.setAppUpgradeUrl(sharedPreferences.getString("app_upgrade_url", ""));
		account.setSipRealm(sharedPreferences.getString("sip_realm", ""));
		account.setSipRegistrar(sharedPreferences.getString("sip_registrar", ""));
		account.setSipRealmNoTsm(sharedPreferences.getString("sip_realm_no_tsm", ""));
		account.setSipRegistrarNoTsm(sharedPreferences.getString("sip_registrar_no_tsm", ""));
		account.setSipRegistrarPort(sharedPreferences.getInt("sip_registrar_port", 5060));
		account.setSipTransport(sharedPreferences.getString("sip_transport", "UDP"));
		account.setSipRegistrationTimeout(sharedPreferences.getInt("sip_registration_timeout", 3600));
		account.setNetworkUseWifi(sharedPreferences.getBoolean("network_use_wifi", true));
		account.setNetworkUse3G(sharedPreferences.getBoolean("network_use_3G", false));
		account.setLdapName(sharedPreferences.getString("ldap_name", ""));
		account.setLdapServer(sharedPreferences.getString("ldap_server", ""));
		account.setLdapPort(sharedPreferences.getInt("ldap_port", 389));
		account.setLdapUserName(sharedPreferences.getString("ldap_user_name", ""));
		account.setLdapPassword(sharedPreferences.getString("ldap_password", ""));
		account.setLdapSecure(sharedPreferences.getBoolean("ldap_secure", false));
		account.setLdapAuthenticationMethod(sharedPreferences.getString("ldap_authentication_method", ""));
		account.setLdapBaseDn(sharedPreferences.getString("ldap_base_dn", ""));
		account.setLdapMaxHits(sharedPreferences.getInt("ldap_max_hits", 50));
		account.setLdapDisplayNameField(sharedPreferences.getString("ldap_display_name_field", ""));
		account.setLdapFirstNameField(sharedPreferences.getString("ldap_first_name_field", ""));
		account.setLdapLastNameField(sharedPreferences.getString("ldap_last_name_field", ""));
		account.setLdapMiddleNameField(sharedPreferences.getString("ldap_middle_name_field", ""));
		account.setLdapDepartmentField(sharedPreferences.getString("ldap_department_field", ""));
		account.setLdapPhoneNumberField(sharedPreferences.getString("ldap_phone_number_field", ""));
		account.setLdapShortNumberField(sharedPreferences.getString("ldap_short_number_field", ""));
		account.setLdapMobileNumberField(sharedPreferences.getString("ldap_mobile_number_field", ""));
		account.setLdapShortMobileNumberField(sharedPreferences.getString("ldap_short_mobile_number_field", ""));
		account.setLdapMailField(sharedPreferences.getString("ldap_mail_field", ""));
		account.setLdapTitleField(sharedPreferences.getString("ldap_title_field", ""));
		account.setLdapPhotoField(sharedPreferences.getString("ldap_photo_field", ""));
		account.setLdapUniqueIdField(sharedPreferences.getString("ldap_unique_id", ""));
		account.setLdapPresenceIdField(sharedPreferences.getString("ldap_presence_id", ""));
		// The default click action is a view id from the generated R class, so it only means
		// something to code that compares it against those ids.
		account.setDefaultLdapClickAction(sharedPreferences.getInt("ldap_click_action", R.id.contact_action_message));
		account.setPresenceStatus(sharedPreferences.getInt("presence_status", 0));
		account.setPresenceNote(sharedPreferences.getString("presence_note", ""));
		account.setLocaleCode(sharedPreferences.getString("locale_code", Locale.getDefault().getLanguage()));
		// This read overwrites the one before it. When locale_code is absent, the account ends up
		// with the first language Engine reports, and Engine must already be set up when this
		// runs.
		account.setLocaleCode(sharedPreferences.getString("locale_code", Engine.getInstance().getLanguages()[0]));
		account.setTsmTunelEnabled(sharedPreferences.getBoolean("tunel_enabled", false));
		account.setTsmTunelIp(sharedPreferences.getString("tunel_ip", ""));
		account.setTsmTunelPort(sharedPreferences.getInt("tunel_port", 0));
		account.setTsmTunelRedundancy(sharedPreferences.getInt("tunel_redundancy_level", 0));
		account.setTsmTunelTransportType(sharedPreferences.getString("tunel_transport_type", ""));
		account.setTsmTunelServerIp(sharedPreferences.getString("tunel_sip_server_ip", ""));
		// Unlike the other URL keys, this one has a non-empty default service for learning the
		// public IP.
		account.setPublicIpServiceUrl(sharedPreferences.getString("public_ip_service_url", "http://api.ipify.org"));
		account.setPublicIp(sharedPreferences.getString("public_ip", ""));
		account.setCallCenterCallNumber(sharedPreferences.getString("call_center_call_number", ""));
		account.setBalanceNumber(sharedPreferences.getString("balance_ussd", ""));
		account.setRemainingMinutesNumber(sharedPreferences.getString("remaining_minutes_ussd", ""));
		account.setRechargeButtonUrl(sharedPreferences.getString("recharge_button_url", ""));
		account.setTestCallEnabled(sharedPreferences.getBoolean("test_call_enabled", false));
		account.setTestCallNumber(sharedPreferences.getString("test_call_number", ""));
		// The VCC keys are written only by saveVccStatus, saveVccRssiThreshold and
		// saveVccMinNotificationsInterval, and those use the same defaults (true, -65 and 30) as
		// the getters further down.
		account.setVcc(sharedPreferences.getBoolean("vcc", true));
		account.setVccRssiThreshold(sharedPreferences.getInt("vcc_rssi_threshold", -65));
		account.setVccMinNotificationsInterval(sharedPreferences.getInt("vcc_min_notifications_interval", 30));
		account.setRegistrationWithoutTunel(sharedPreferences.getBoolean("registration_without_tunel", false));
		account.setTsmTunelIpBackup(sharedPreferences.getString("tunel_ip_backup", ""));
		// rcc_terminal is written by saveAccountRCCTerminal with whatever tag its caller passes.
		// It is only seen here when that tag is the general-account tag.
		account.setRccTerminal(sharedPreferences.getString("rcc_terminal", ""));
		return account;
	}

	/**
	 * Shortcut for the general settings file, which always uses preference tag 1.
	 */
	public static GeneralAccount getGeneralAccountPreferences() {
		return getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
	}

	/**
	 * The list position becomes the slot: element 0 goes to Account tag 0, element 1 to tag 1, and
	 * so on. Slots past the end of the list are left as they are. Saving 2 accounts over 3 old
	 * ones leaves slot 2 in place, and getAllAccountPreferences still reads it unless
	 * deleteAccountPreferences cleared it.
	 */
	public static void saveAllAccountPreferences(List<Account> accountCollection) {
		int accNum = 0;
		for (Account acc : accountCollection) {
			saveAccountPreferences(acc, Account.getPreferencesTag(accNum));
			accNum++;
		}
	}

	/**
	 * The key "status_notifcation_checkbox" is spelled the same here and in
	 * isStatusNotificationEnabled; both must change together.
	 */
	public static void saveStatusNotificationSwitch(boolean isChecked) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				GeneralAccount.getPreferencesTag(1), MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("status_notifcation_checkbox", isChecked);
		editor.commit();
	}

	public static void saveDefaultLdapClickAction(int action) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				GeneralAccount.getPreferencesTag(1), MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putInt("ldap_click_action", action);
		editor.commit();
	}

	/**
	 * Stores the SIP realm and registrar for the chosen mode, and keeps tunel_enabled and
	 * registration_without_tunel opposite to each other in the general settings.
	 */
	public static void saveTunnelEnabledPreferecne(boolean tunnel, String realm, String registrar) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				GeneralAccount.getPreferencesTag(1), MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("sip_registrar", registrar);
		editor.putString("sip_realm", realm);
		editor.putBoolean("tunel_enabled", tunnel);
		editor.putBoolean("registration_without_tunel", !tunnel);
		editor.commit();
	}

	public static boolean isStatusNotificationEnabled() {
		return getContext().getSharedPreferences(GeneralAccount.getPreferencesTag(1), MODE_PRIVATE)
				.getBoolean("status_notifcation_checkbox", false);
	}

	public static void saveDoNotDisturbStatus(boolean isChecked) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				GeneralAccount.getPreferencesTag(1), MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("dnd", isChecked);
		editor.commit();
	}

	public static boolean isDoNotDisturbEnabled() {
		return getContext().getSharedPreferences(GeneralAccount.getPreferencesTag(1), MODE_PRIVATE)
				.getBoolean("dnd", false);
	}

	public static void saveVccStatus(boolean isChecked) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				GeneralAccount.getPreferencesTag(1), MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("vcc", isChecked);
		editor.commit();
	}

	public static boolean getVccStatus() {
		return getContext().getSharedPreferences(GeneralAccount.getPreferencesTag(1), MODE_PRIVATE)
				.getBoolean("vcc", true);
	}

	public static void saveVccRssiThreshold(int rssiThreshold) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				GeneralAccount.getPreferencesTag(1), MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putInt("vcc_rssi_threshold", rssiThreshold);
		editor.commit();
	}

	public static int getVccRssiThreshold() {
		return getContext().getSharedPreferences(GeneralAccount.getPreferencesTag(1), MODE_PRIVATE)
				.getInt("vcc_rssi_threshold", -65);
	}

	public static void saveVccMinNotificationsInterval(int minNotificationsInterval) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				GeneralAccount.getPreferencesTag(1), MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putInt("vcc_min_notifications_interval", minNotificationsInterval);
		editor.commit();
	}

	public static int getVccMinNotificationsInterval() {
		return getContext().getSharedPreferences(GeneralAccount.getPreferencesTag(1), MODE_PRIVATE)
				.getInt("vcc_min_notifications_interval", 30);
	}

	/**
	 * Stores one SIP account in its slot file; getAccountPreferences reads the same keys back. The
	 * G729AB flag is stored under "use_g722ab" in both methods, so the pair must change together.
	 * The RCC terminal and the DND flag are not written here.
	 */
	public static void saveAccountPreferences(Account account, String preferencesTag) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(preferencesTag, MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("user_name", account.getUserName());
		editor.putString("sip_user_name", account.getSipUserName());
		editor.putString("sip_password", account.getSipPassword());
		editor.putString("display_name", account.getDisplayName());
		editor.putString("sip_realm", account.getSipRealm());
		editor.putString("sip_registrar", account.getSipRegistrar());
		editor.putString("sip_realm_no_tsm", account.getSipRealmNoTsm());
		editor.putString("sip_registrar_no_tsm", account.getSipRegistrarNoTsm());
		editor.putInt("sip_registrar_port", account.getSipRegistrarPort());
		editor.putString("sip_transport", account.getSipTransport());
		editor.putBoolean("use_early_ims", account.isUseEarlyIms());
		editor.putInt("sip_registration_timeout", account.getSipRegistrationTimeout());
		editor.putBoolean("use_stun_for_sip", account.isUseStunForSip());
		editor.putBoolean("use_stun_for_ice", account.isUseStunForIce());
		editor.putBoolean("use_turn_for_ice", account.isUseTurnForIce());
		editor.putBoolean("use_ice", account.isUseIce());
		editor.putString("stun_server", account.getStunServer());
		editor.putInt("stun_server_port", account.getStunServerPort());
		editor.putString("stun_user_name", account.getStunUserName());
		editor.putString("stun_password", account.getStunPassword());
		editor.putBoolean("sms_enabled", account.isSmsEnabled());
		editor.putBoolean("rcs_enabled", account.isRcsEnabled());
		editor.putString("it_terminal_id", account.getItTerminalId());
		editor.putBoolean("pbx_enabled", account.isPbxEnabled());
		editor.putString("terminal_dn_set", account.getTermianalDn());
		editor.putString("uicc_pickup", account.getUiccPickup());
		editor.putString("uicc_transfer", account.getUiccTransfer());
		editor.putString("account_type", account.getAccountType());
		editor.putBoolean("use_pcma", account.isPCMAEnabled());
		editor.putBoolean("use_pcmu", account.isPCMUEnabled());
		editor.putBoolean("use_gsm", account.isGSMEnabled());
		editor.putBoolean("use_opus", account.isOPUSEnabled());
		editor.putBoolean("use_g722", account.isG722Enabled());
		editor.putBoolean("use_g722ab", account.isG729ABEnabled());
		editor.putBoolean("use_amrnboa", account.isAMRNBOAEnabled());
		editor.putBoolean("use_amrnbbe", account.isAMRNBBEEnabled());
		editor.putBoolean("use_speexnb", account.isSPEEXNBEnabled());
		editor.putBoolean("use_speexwb", account.isSPEEXWBEnabled());
		editor.putBoolean("use_speexuwb", account.isSPEEXUWBEnabled());
		editor.putBoolean("use_ilbc", account.isILBCEnabled());
		editor.putBoolean("use_h264bp", account.isH264BPEnabled());
		editor.putBoolean("use_h264mp", account.isH264MPEnabled());
		editor.putBoolean("use_h263p", account.isH263PEnabled());
		editor.putBoolean("use_h263", account.isH263Enabled());
		editor.putBoolean("use_vp8", account.isVP8Enabled());
		editor.putBoolean("use_mp4ves", account.isMP4VESEnabled());
		editor.putBoolean("use_theora", account.isTHEORAEnabled());
		editor.putBoolean("account_ready", account.isAccountReady());
		editor.putBoolean("account_registered", account.isAccountRegistered());
		editor.putBoolean("video_codecs_enabled", account.isVideoCodecsEnabled());
		editor.putBoolean("tunel_enabled", account.isTsmTunelEnabled());
		editor.putString("tunel_ip", account.getTsmTunelIp());
		editor.putInt("tunel_port", account.getTsmTunelPort());
		editor.putString("tunel_transport_type", account.getTsmTunelTransportType());
		editor.putInt("tunel_redundancy_level", account.getTsmTunelRedundancy());
		editor.putString("tunel_sip_server_ip", account.getTsmTunelServerIp());
		editor.putBoolean("vpn_tunnel_enabled", account.isVpnTunelEnabled());
		editor.putString("vpn_tunnel_url", account.getVpnTunelUrl());
		editor.putBoolean("registration_without_tunel", account.isRegistrationWithoutTunel());
		editor.putString("tunel_ip_backup", account.getTsmTunelIpBackup());
		editor.commit();
	}

	/**
	 * Writes only rcc_terminal into the given file and leaves every other key untouched.
	 */
	public static void saveAccountRCCTerminal(String terminal, String preferencesTag) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(preferencesTag, MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("rcc_terminal", terminal);
		editor.commit();
	}

	/**
	 * Clears every key in the file. For an account slot this empties sip_password, which makes
	 * getAllAccountPreferences stop at this slot.
	 */
	public static void deleteAccountPreferences(String preferencesTag) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(preferencesTag, MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	public static void setUserRegistrationState(boolean registered) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				GeneralAccount.getPreferencesTag(1), MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putBoolean("user_registration_state", registered);
		editor.commit();
	}

	/**
	 * Returns the stored number, or "" when none has been saved.
	 */
	public static String getCallToMake() {
		return getContext().getSharedPreferences(GeneralAccount.getPreferencesTag(1), MODE_PRIVATE)
				.getString("call_to_make", "");
	}

	public static void setCallToMake(String phoneNumber) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				GeneralAccount.getPreferencesTag(1), MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("call_to_make", phoneNumber);
		editor.commit();
	}

	public static boolean getUserRegistrationState() {
		return getContext().getSharedPreferences(GeneralAccount.getPreferencesTag(1), MODE_PRIVATE)
				.getBoolean("user_registration_state", false);
	}

	/**
	 * Collects accounts from slot 0 upward and stops at the first slot whose sip_password is
	 * empty, or after 10 slots. Example: slots 0 and 1 have passwords and slot 2 is empty, so 2
	 * accounts come back. A gap cuts off any later slots.
	 */
	public static List<Account> getAllAccountPreferences() {
		List<Account> accountCollection = new ArrayList<Account>();
		int accNum = 0;
		// The slot is read before the bound is checked, so slot 10 is read and discarded when ten
		// accounts exist. Each added slot is read twice, once here and once by the add below.
		while (!getAccountPreferences(Account.getPreferencesTag(accNum)).getSipPassword().equals("") && accNum < 10) {
			accountCollection.add(getAccountPreferences(Account.getPreferencesTag(accNum)));
			accNum++;
		}
		return accountCollection;
	}

	/**
	 * Shared cache of the general settings. getActiveSipAccount reloads it on each call, and
	 * DownloadImageTask loads it only when it is still null.
	 */
	private static GeneralAccount generalAccount;

	/**
	 * Loads the general settings, then picks the stored SIP account at the active index. An index
	 * past the end of the list, or any other failure while loading, is swallowed and gives null.
	 */
	public static Account getActiveSipAccount() {
		generalAccount = getGeneralAccountPreferences();
		Account account = null;
		try {
			account = getAllAccountPreferences().get(generalAccount.getActiveSipAccount());
		} catch (Exception e) {
		}
		return account;
	}

	/**
	 * Checks the first stored account (index 0), not the active one, and gives false when no
	 * account is stored.
	 */
	public static boolean isAccountRcsEnabled() {
		List<Account> accountCollection = getAllAccountPreferences();
		return !accountCollection.isEmpty()
				&& getAllAccountPreferences().get(0).isRcsEnabled();
	}

	/**
	 * Gives false when no account is stored. Otherwise it reads the active index from the general
	 * settings and expects it to be inside the list; an index at or past its size throws.
	 */
	public static boolean isAccountPbxEnabled() {
		List<Account> accountCollection = getAllAccountPreferences();
		return !accountCollection.isEmpty()
				&& getAllAccountPreferences()
						.get(getGeneralAccountPreferences().getActiveSipAccount())
						.isPbxEnabled();
	}

	/**
	 * Same shape as isAccountPbxEnabled, and with the same expectation that the active index lies
	 * within the stored list.
	 */
	public static boolean isDndEnabled() {
		List<Account> accountCollection = getAllAccountPreferences();
		return !accountCollection.isEmpty()
				&& getAllAccountPreferences()
						.get(getGeneralAccountPreferences().getActiveSipAccount())
						.isDnd();
	}

	/**
	 * Reads one account slot back with the keys used by saveAccountPreferences. A missing file
	 * gives an account with every default, including an empty sip_password, and that empty
	 * password is what getAllAccountPreferences uses to find the end of the list.
	 */
	public static Account getAccountPreferences(String preferencesTag) {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(preferencesTag, MODE_PRIVATE);
		Account account = new Account();
		account.setUserName(sharedPreferences.getString("user_name", ""));
		account.setSipUserName(sharedPreferences.getString("sip_user_name", ""));
		account.setSipPassword(sharedPreferences.getString("sip_password", ""));
		account.setDisplayName(sharedPreferences.getString("display_name", ""));
		account.setSipRealm(sharedPreferences.getString("sip_realm", ""));
		account.setSipRegistrar(sharedPreferences.getString("sip_registrar", ""));
		account.setSipRealmNoTsm(sharedPreferences.getString("sip_realm_no_tsm", ""));
		account.setSipRegistrarNoTsm(sharedPreferences.getString("sip_registrar_no_tsm", ""));
		account.setSipRegistrarPort(sharedPreferences.getInt("sip_registrar_port", 5060));
		account.setSipTransport(sharedPreferences.getString("sip_transport", "UDP"));
		account.setUseEarlyIms(sharedPreferences.getBoolean("use_early_ims", true));
		account.setSipRegistrationTimeout(sharedPreferences.getInt("sip_registration_timeout", 3600));
		account.setUseStunForSip(sharedPreferences.getBoolean("use_stun_for_sip", false));
		account.setUseStunForIce(sharedPreferences.getBoolean("use_stun_for_ice", false));
		account.setUseTurnForIce(sharedPreferences.getBoolean("use_turn_for_ice", false));
		account.setUseIce(sharedPreferences.getBoolean("use_ice", false));
		account.setStunServer(sharedPreferences.getString("stun_server", ""));
		account.setStunServerPort(sharedPreferences.getInt("stun_server_port", 3478));
		account.setStunUserName(sharedPreferences.getString("stun_user_name", ""));
		account.setStunPassword(sharedPreferences.getString("stun_password", ""));
		account.setSmsEnabled(sharedPreferences.getBoolean("sms_enabled", false));
		account.setRcsEnabled(sharedPreferences.getBoolean("rcs_enabled", false));
		account.setItTerminalId(sharedPreferences.getString("it_terminal_id", ""));
		account.setPbxEnabled(sharedPreferences.getBoolean("pbx_enabled", false));
		account.setTermianalDn(sharedPreferences.getString("terminal_dn_set", ""));
		account.setUiccPickup(sharedPreferences.getString("uicc_pickup", ""));
		account.setUiccTransfer(sharedPreferences.getString("uicc_transfer", ""));
		account.setAccountType(sharedPreferences.getString("account_type", ""));
		account.setPCMAEnabled(sharedPreferences.getBoolean("use_pcma", false));
		account.setPCMUEnabled(sharedPreferences.getBoolean("use_pcmu", false));
		account.setGSMEnabled(sharedPreferences.getBoolean("use_gsm", false));
		account.setOPUSEnabled(sharedPreferences.getBoolean("use_opus", false));
		account.setG722Enabled(sharedPreferences.getBoolean("use_g722", false));
		account.setG729ABEnabled(sharedPreferences.getBoolean("use_g722ab", false));
		account.setAMRNBOAEnabled(sharedPreferences.getBoolean("use_amrnboa", false));
		account.setAMRNBBEEnabled(sharedPreferences.getBoolean("use_amrnbbe", false));
		account.setSPEEXNBEnabled(sharedPreferences.getBoolean("use_speexnb", false));
		account.setSPEEXWBEnabled(sharedPreferences.getBoolean("use_speexwb", false));
		account.setSPEEXUWBEnabled(sharedPreferences.getBoolean("use_speexuwb", false));
		account.setILBCEnabled(sharedPreferences.getBoolean("use_ilbc", false));
		account.setH264BPEnabled(sharedPreferences.getBoolean("use_h264bp", false));
		account.setH264MPEnabled(sharedPreferences.getBoolean("use_h264mp", false));
		account.setH263PEnabled(sharedPreferences.getBoolean("use_h263p", false));
		account.setH263Enabled(sharedPreferences.getBoolean("use_h263", false));
		account.setVP8Enabled(sharedPreferences.getBoolean("use_vp8", false));
		account.setMP4VESEnabled(sharedPreferences.getBoolean("use_mp4ves", false));
		account.setTHEORAEnabled(sharedPreferences.getBoolean("use_theora", false));
		account.setAccountReady(sharedPreferences.getBoolean("account_ready", false));
		account.setAccountRegistered(sharedPreferences.getBoolean("account_registered", false));
		// Video codecs default to enabled, while each single codec flag defaults to false.
		account.setVideoCodecsEnabled(sharedPreferences.getBoolean("video_codecs_enabled", true));
		account.setTsmTunelEnabled(sharedPreferences.getBoolean("tunel_enabled", false));
		account.setTsmTunelIp(sharedPreferences.getString("tunel_ip", ""));
		account.setTsmTunelPort(sharedPreferences.getInt("tunel_port", 0));
		account.setTsmTunelRedundancy(sharedPreferences.getInt("tunel_redundancy_level", 0));
		account.setTsmTunelTransportType(sharedPreferences.getString("tunel_transport_type", ""));
		account.setTsmTunelServerIp(sharedPreferences.getString("tunel_sip_server_ip", ""));
		account.setVpnTunelEnabled(sharedPreferences.getBoolean("vpn_tunnel_enabled", false));
		account.setVpnTunelUrl(sharedPreferences.getString("vpn_tunnel_url", ""));
		account.setRegistrationWithoutTunel(sharedPreferences.getBoolean("registration_without_tunel", false));
		account.setTsmTunelIpBackup(sharedPreferences.getString("tunel_ip_backup", ""));
		return account;
	}

	/**
	 * A view whose current typeface is bold gets the bundled bold font; any other text view,
	 * including one with no typeface set, gets the light font. EditText, Button, Switch and
	 * RadioButton all extend TextView, so the first branch already covers them and the later
	 * branches apply the same choice again.
	 */
	public static void setTypeface(View view) {
		if (view != null) {
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				if (textView.getTypeface() != null && textView.getTypeface().isBold()) {
					textView.setTypeface(getBoldFont());
				} else {
					textView.setTypeface(getNormalFont());
				}
			}
			if (view instanceof EditText) {
				EditText editText = (EditText) view;
				if (editText.getTypeface() != null && editText.getTypeface().isBold()) {
					editText.setTypeface(getBoldFont());
				} else {
					editText.setTypeface(getNormalFont());
				}
			}
			if (view instanceof Button) {
				Button button = (Button) view;
				if (button.getTypeface() != null && button.getTypeface().isBold()) {
					button.setTypeface(getBoldFont());
				} else {
					button.setTypeface(getNormalFont());
				}
			}
			if (view instanceof Switch) {
				Switch switchView = (Switch) view;
				if (switchView.getTypeface() != null && switchView.getTypeface().isBold()) {
					switchView.setTypeface(getBoldFont());
				} else {
					switchView.setTypeface(getNormalFont());
				}
			}
			if (view instanceof RadioButton) {
				RadioButton radioButton = (RadioButton) view;
				if (radioButton.getTypeface() != null && radioButton.getTypeface().isBold()) {
					radioButton.setTypeface(getBoldFont());
				} else {
					radioButton.setTypeface(getNormalFont());
				}
			}
		}
	}

	/**
	 * Menu labels always use the medium weight, whatever style they had.
	 */
	public static void setMenuFont(TextView textView) {
		textView.setTypeface(getMediumFont());
	}

	private static Typeface getNormalFont() {
		if (normalFont == null) {
			normalFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Light.ttf");
		}
		return normalFont;
	}

	private static Typeface getMediumFont() {
		if (mediumFont == null) {
			mediumFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");
		}
		return mediumFont;
	}

	private static Typeface getBoldFont() {
		if (boldFont == null) {
			boldFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
		}
		return boldFont;
	}

	/**
	 * Finds the structured-name data rows of the given contact id, ordered by given name. Every
	 * row overwrites the result, so with several rows the last one wins. With no row the result is
	 * "".
	 */
	public static String getContactStructuredName(String id) {
		String structuredName = "";
		String whereName = ContactsContract.Data.MIMETYPE + " = ? AND "
				+ ContactsContract.Data.CONTACT_ID + " = ?";
		String[] whereNameParams = new String[] {
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id };
		Cursor nameCur = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				null, whereName, whereNameParams,
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		while (nameCur.moveToNext()) {
			structuredName = StringUtils.BuildDisplayNameFromCursor(nameCur);
		}
		nameCur.close();
		return structuredName;
	}

	/**
	 * Returns the input itself when it is null or empty, or when no contact matches. When a
	 * contact matches, it returns that contact's structured name, which can be "" if the contact
	 * has no name row.
	 */
	public static String resolveDisplayNameByNumber(String phoneNumber) {
		if (phoneNumber != null && !phoneNumber.isEmpty()) {
			String contactName = phoneNumber;
			ContentResolver contactResolver = getContext()
					.getContentResolver();
			Uri returnUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			Cursor contactLookupCursor = contactResolver.query(returnUri,
					new String[] { PhoneLookup._ID }, null, null, null);
			if (contactLookupCursor != null) {
				if (contactLookupCursor.moveToFirst()) {
					contactName = getContactStructuredName(contactLookupCursor
							.getString(contactLookupCursor
									.getColumnIndex(PhoneLookup._ID)));
				}
				if (!contactLookupCursor.isClosed()) {
					contactLookupCursor.close();
				}
			}
			phoneNumber = contactName != null ? contactName : phoneNumber;
		}
		return phoneNumber;
	}

	/**
	 * Gives the contact id of the first match, or null when nothing matches. Null or empty input
	 * is returned unchanged.
	 */
	public static String getContactId(String phoneNumber) {
		if (phoneNumber != null && !phoneNumber.isEmpty()) {
			String contactId = null;
			ContentResolver contactResolver = getContext()
					.getContentResolver();
			Uri returnUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			Cursor contactLookupCursor = contactResolver.query(returnUri,
					new String[] { PhoneLookup._ID }, null, null, null);
			if (contactLookupCursor != null) {
				if (contactLookupCursor.moveToFirst()) {
					contactId = contactLookupCursor.getString(contactLookupCursor
							.getColumnIndex(PhoneLookup._ID));
				}
				if (!contactLookupCursor.isClosed()) {
					contactLookupCursor.close();
				}
			}
			phoneNumber = contactId;
		}
		return phoneNumber;
	}

	/**
	 * Gives the contact's photo when one exists. The 128 px placeholder is used when no contact
	 * matches, the contact has no photo, or any step throws. The cursor is closed in finally on
	 * every path.
	 */
	public static Bitmap resolveContactPhotoByNumber(String phoneNumber) {
		Bitmap bitmap = null;
		Cursor cursor = null;
		try {
			Uri phoneLookupUri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			ContentResolver resolver = getContext().getContentResolver();
			cursor = resolver.query(phoneLookupUri, new String[] { PhoneLookup._ID },
					null, null, null);
			if (cursor.moveToFirst()) {
				long contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
				Uri photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
				if (photoUri != null) {
					InputStream avatarDataStream = Contacts
							.openContactPhotoInputStream(resolver, photoUri);
					if (avatarDataStream != null) {
						bitmap = BitmapFactory.decodeStream(avatarDataStream);
					} else {
						bitmap = BitmapFactory.decodeResource(getContext().getResources(),
								R.drawable.avatar_128);
					}
				} else {
					bitmap = BitmapFactory.decodeResource(getContext().getResources(),
							R.drawable.avatar_128);
				}
			} else {
				bitmap = BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.avatar_128);
			}
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeResource(getContext().getResources(),
					R.drawable.avatar_128);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bitmap;
	}

	/**
	 * Tries the sources in order: the ANDROID_ID setting, then the telephony device id, then the
	 * Wi-Fi MAC address. Each one is used only if the one before it was null, and "" is returned
	 * when all are null.
	 */
	public static String getUniqueDeviceId() {
		String deviceId = Secure.getString(getContext().getContentResolver(),
				Secure.ANDROID_ID);
		if (deviceId == null) {
			final TelephonyManager telephonyManager = (TelephonyManager) getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		}
		if (deviceId == null) {
			WifiManager manager = (WifiManager) getContext().getSystemService(
					Context.WIFI_SERVICE);
			deviceId = manager.getConnectionInfo().getMacAddress();
		}
		if (deviceId == null) {
			deviceId = "";
		}
		return deviceId;
	}

	/**
	 * Any failure, such as a missing Wi-Fi service, gives "".
	 */
	public static String getWifiMacAddress() {
		String macAddress = "";
		try {
			WifiManager manager = (WifiManager) getContext().getSystemService(
					Context.WIFI_SERVICE);
			macAddress = manager.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			macAddress = "";
		}
		return macAddress;
	}

	/**
	 * The startsWith test is case-sensitive. Example: manufacturer "acme" with model "acme one"
	 * gives the capitalised model alone, while model "one" gives the capitalised manufacturer, a
	 * space and "one".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return StringUtils.capitalize(model);
		} else {
			return StringUtils.capitalize(manufacturer) + " " + model;
		}
	}

	public static String getIdmsServerAddress() {
		return idmsServerAddress;
	}

	/**
	 * Logs whether the ringer mode is other than silent, and returns true whatever that mode is.
	 */
	public static boolean shouldVibrate() {
		Log.i("FAV", "should Vibrate: "
				+ (getAudioManager().getRingerMode() != AudioManager.RINGER_MODE_SILENT));
		return true;
	}

	/**
	 * Repeat index 0 keeps cycling vibratePattern until vibrateOff cancels it.
	 */
	public static void vibrateOn() {
		if (shouldVibrate()) {

			getVibrator().vibrate(vibratePattern, 0);
		}
		Log.i("FAV", "VIBRATE ON!");

	}

	public static void vibrateOff() {
		if (shouldVibrate()) {
			getVibrator().cancel();
		}
		Log.i("FAV", "VIBRATE OFF!");
	}

	/**
	 * Repeat index -1 plays vibratePattern once.
	 */
	public static void vibrateNotification() {
		getVibrator().vibrate(vibratePattern, -1);
	}

	private static String deviceURN;

	/**
	 * Builds the URN once and caches it statically. With a line number it is "urn:tel:" plus the
	 * number; with no number it is "urn:imei:" plus the device id. If the telephony lookup throws,
	 * a fixed uuid URN is used instead.
	 */
	public static String getDeviceURN() {
		if (deviceURN == null || deviceURN == "") {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) getContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				String msisdn = telephonyManager.getLine1Number();
				if (msisdn == null) {
					deviceURN = String.format("urn:imei:%s",
							telephonyManager.getDeviceId());
				} else {
					deviceURN = String.format("urn:tel:%s", msisdn);
				}
			} catch (Exception e) {
				deviceURN = "urn:uuid:3ca50bcb-7a67-44f1-afd0-994a55f930f7";
			}
		}
		return deviceURN;
	}

	/**
	 * Uses the context held by LoginScreenActivity, which must already be set. Connecting counts
	 * as connected, and no active network gives false.
	 */
	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) LoginScreenActivity.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();
		return isConnected;
	}

	/**
	 * Changes the locale of the activity's resources. With refreshActivity true, it also restarts
	 * the activity so layouts reload in the new language.
	 */
	public static void setLocale(final Activity activity,
			String localeCode, boolean refreshActivity) {
		Locale locale = new Locale(localeCode);
		Resources resources = activity.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		resources.updateConfiguration(configuration, displayMetrics);
		if (refreshActivity) {
			// The main screen is told to open on the keypad item after the restart.
			MainActivity.selectedItem = "keypad";
			Intent refresh = new Intent(NgnApplication.getContext(),
					activity.getClass());
			// The restart is started from the application context, which is not an activity, so
			// Android requires FLAG_ACTIVITY_NEW_TASK here.
			refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			refresh.putExtra(Constants.IS_LOCALE_CHANGE, true);
			// MainActivity is finished no matter which activity was passed in, so
			// MainActivity.getActivity() must be non-null when a refresh is asked for.
			MainActivity.getActivity().finish();
			NgnApplication.getContext().startActivity(refresh);
		}
	}

	public static Context getContext() {
		return NgnApplication.getContext();
	}

	/**
	 * Null counts as not active. Otherwise the result is the fragment's own visibility.
	 */
	public static boolean isFragmentActive(Fragment fragment) {
		if (fragment == null) {
			return false;
		}
		return fragment.isVisible();
	}

	/**
	 * Runs the LDAP lookup on a new thread so the network search stays off the UI thread. The
	 * first hit's first, middle and last name attributes, as named in the general settings, are
	 * joined into a display name. That name is cached in MainService.phoneNumberResolver and then
	 * posted to the TextView on the UI thread. With no filter or no hit, the view is left
	 * unchanged.
	 */
	public static void queryLdapForDisplayName(final Activity activity,
			final String phoneNumber, final TextView textView) {
		new Thread() {
			@Override
			public void run() {
				final GeneralAccount account = getGeneralAccountPreferences(GeneralAccount
						.getPreferencesTag(1));
				Filter filter = LdapMain.createLdapFilter(phoneNumber, LdapMain.SEARCH_BY_PHONE_NUMBER);
				if (filter != null) {
					SearchResult result = LdapMain.getInstance().search(filter,
							1, false);
					if (result != null && result.getSearchEntries() != null
							&& result.getSearchEntries().size() > 0) {
						String firstName = result.getSearchEntries().get(0)
								.getAttributeValue(account.getLdapFirstNameField());
						String lastName = result.getSearchEntries().get(0)
								.getAttributeValue(account.getLdapLastNameField());
						String middleName = result.getSearchEntries().get(0)
								.getAttributeValue(account.getLdapMiddleNameField());
						final String displayName = StringUtils.glue(firstName,
								middleName, lastName);
						MainService.phoneNumberResolver.put(phoneNumber,
								displayName);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (textView != null) {
									textView.setText(displayName);
								}
							}
						});
					}
				}
			}
		}.start();
	}

	/**
	 * Searches LDAP for one entry on a background thread and reads the photo attribute named in
	 * the general settings. The value is cached in MainService.avatarResolver only when an entry
	 * is found, and it can be null if the entry has no photo. The view is then updated on the UI
	 * thread, and a null avatar shows the placeholder.
	 */
	public static void queryLdapForContactAvatar(final Activity activity,
			final String phoneNumber, final ImageView imageView) {
		new Thread() {
			@Override
			public void run() {
				final DbAdapter dbAdapter = new DbAdapter();
				dbAdapter.open();
				final GeneralAccount account = getGeneralAccountPreferences(GeneralAccount
						.getPreferencesTag(1));
				Filter filter = LdapMain.createLdapFilter(phoneNumber, LdapMain.SEARCH_BY_PHONE_NUMBER);
				if (filter != null) {
					SearchResult result = LdapMain.getInstance().search(filter,
							1, false);
					String avatar = null;
					if (result != null && result.getSearchEntries() != null
							&& result.getSearchEntries().size() > 0) {
						avatar = result.getSearchEntries().get(0)
								.getAttributeValue(account.getLdapPhotoField());
						MainService.avatarResolver.put(phoneNumber, avatar);
					}
					final String finalAvatar = avatar;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setAvatar(finalAvatar, imageView);
						}
					});
				}
				// The DB adapter is opened before the lookup and closed at the end whether or not
				// LDAP returns anything.
				dbAdapter.close();
			}
		}.start();
	}

	/**
	 * Looks the avatar up in three places, one after the other: the in-memory
	 * MainService.avatarResolver on the calling thread, then the local DB on a worker thread, then
	 * LDAP through queryLdapForContactAvatar. A DB hit is cached and shown without asking LDAP.
	 */
	public static void setContactAvatar(final Activity activity,
			final String phoneNumber, final ImageView imageView) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final DbAdapter dbAdapter = new DbAdapter();
				dbAdapter.open();
				final String avatar = dbAdapter.getContactAvatar(phoneNumber);
				dbAdapter.close();
				if (avatar != null) {
					MainService.avatarResolver.put(phoneNumber, avatar);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setAvatar(avatar, imageView);
						}
					});
				} else {
					queryLdapForContactAvatar(activity, phoneNumber, imageView);
				}
			}
		});
		// The thread above is always built, but it is started only on a cache miss. A cached null
		// avatar counts as a hit and shows the placeholder.
		if (MainService.avatarResolver.containsKey(phoneNumber)) {
			String avatar = MainService.avatarResolver.get(phoneNumber);
			setAvatar(avatar, imageView);
		} else {
			thread.start();
		}
	}

	/**
	 * Writes every extra as "[key=value]" between start and end markers at error level. An intent
	 * with no extras logs nothing.
	 */
	public static void dumpIntent(Intent i) {
		Bundle bundle = i.getExtras();
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			Iterator<String> it = keys.iterator();
			Log.e(TAG, "Dumping Intent start");
			while (it.hasNext()) {
				String key = it.next();
				Log.e(TAG, "[" + key + "=" + bundle.get(key) + "]");
			}
			Log.e(TAG, "Dumping Intent end");
		}
	}

	/**
	 * Expects the application label to be a string resource. A label given as a literal has
	 * labelRes 0, and getString then throws.
	 */
	public static String getApplicationName() {
		int stringId = NgnApplication.getContext().getApplicationInfo().labelRes;
		return NgnApplication.getContext().getString(stringId);
	}

	/**
	 * Returns "mobile" for a mobile connection and the Wi-Fi SSID for any other connected type.
	 * With no connected network it returns "".
	 */
	public static String getNetworkSSID() {
		NetworkInfo currentNetworkInfo = getConnectivityManager()
				.getActiveNetworkInfo();
		String ssid = "";
		if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
			if (currentNetworkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
				ssid = "mobile";
			} else {
				WifiManager wifiManager = getWifiManager();
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				ssid = wifiInfo.getSSID();
			}
		}
		return ssid;
	}

	/**
	 * Opens the URL in a browsable VIEW intent started from MainActivity. A parse failure returns
	 * quietly, and MainActivity's activity must exist.
	 */
	public static void openURL(String url) {
		Uri uri;
		try {
			uri = Uri.parse(url);
		} catch (Exception e) {
			return;
		}
		final Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.BROWSABLE");
		intent.setData(uri);
		MainActivity.getActivity().startActivity(intent);
	}

	/**
	 * Gives the first LDAP entry for the number, or null when no filter can be built or nothing
	 * matches. The search asks for 1 entry, so a number with several entries returns whichever the
	 * server lists first.
	 */
	public static Entry getLdapContactFromNumber(String phoneNumber) {
		Entry entry = null;
		Filter filter = LdapMain.createLdapFilter(phoneNumber, LdapMain.SEARCH_BY_PHONE_NUMBER);
		if (filter != null) {
			SearchResult searchResult = LdapMain.getInstance().search(filter, 1,
					false);
			if (searchResult != null
					&& searchResult.getSearchEntries() != null
					&& searchResult.getSearchEntries().size() > 0) {
				entry = searchResult.getSearchEntries().get(0);
			}
		}
		return entry;
	}

	/**
	 * Uses the same single-entry search as getLdapContactFromNumber but only reports whether any
	 * entry was found.
	 */
	public static boolean isLdapContact(String phoneNumber) {
		boolean found = false;
		Filter filter = LdapMain.createLdapFilter(phoneNumber, LdapMain.SEARCH_BY_PHONE_NUMBER);
		if (filter != null) {
			SearchResult result = LdapMain.getInstance().search(filter, 1, false);
			if (result != null && result.getSearchEntries() != null
					&& result.getSearchEntries().size() > 0) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Starts a voice call on the given SIP account and opens CallScreenActivity with the session
	 * id and the outgoing-call type. It does nothing while a cellular call is ringing, or when the
	 * session is null or has no remote display name. Exceptions are logged and the call screen is
	 * not opened.
	 */
	public static void startAudioCall(Activity activity, String phoneNumber,
			Engine engine, int activeSipAccount) {
		try {
			// The double negative means: return only when the cellular call state is RINGING.
			if (!(getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING)) {
				return;
			}
			final NgnAVSession aVSession = engine.makeVoiceCall(phoneNumber,
					activeSipAccount);
			if (aVSession == null
					|| aVSession.getRemotePartyDisplayName() == null) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(EvberenSipClient.getContext(),
					CallScreenActivity.class);
			intent.putExtra(Constants.CALL_SESSION_ID, aVSession.getId());
			intent.putExtra(Constants.CALL_TYPE, Constants.NEW_OUTGOING_CALL);
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.w(TAG, "Dialog Fragment|dialBtn: " + e.toString());
		}
	}

	/**
	 * Same flow as startAudioCall but through makeVideoCall. The same ringing check applies, and
	 * the same outgoing-call type is put on the intent.
	 */
	public static void startVideoCall(Activity activity, String phoneNumber,
			Engine engine, int activeSipAccount) {
		try {
			if (!(getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING)) {
				return;
			}
			final NgnAVSession aVSession = engine.makeVideoCall(phoneNumber,
					activeSipAccount);
			if (aVSession == null
					|| aVSession.getRemotePartyDisplayName() == null) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(EvberenSipClient.getContext(),
					CallScreenActivity.class);
			intent.putExtra(Constants.CALL_SESSION_ID, aVSession.getId());
			intent.putExtra(Constants.CALL_TYPE, Constants.NEW_OUTGOING_CALL);
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.w(TAG, "Dialog Fragment|dialBtn: " + e.toString());
		}
	}
	
    /**
     * Picks the terminals of the account at the active index in the results that
     * ThreadedIdmsRequest has collected. Those results must already hold that index; a null or
     * shorter list throws.
     */
    public static List<Terminal> getTerminals() {
    	GeneralAccount generalAccount = getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
    	List<Account> accountCollection = ThreadedIdmsRequest.getResultsCollection();
		List<Terminal> terminals = accountCollection.get(generalAccount.getActiveSipAccount()).getTerminals();
    	return terminals;
    }
}
