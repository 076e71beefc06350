/*
 * Holds the settings of one general account in memory, next to the string keys and integer error
 * codes that go with them. Most settings are a private field with a default value and a plain
 * getter and setter. The setters store whatever they are given, with no range, null or format
 * check. Only setDefaultLdapClickAction does more than assign: it also hands the value to
 * EvberenSipClient. The static getPreferencesTag builds a numbered tag name from an index and
 * needs no instance.
 */
package si.evberen.sip.client.data;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;

/**
 * A mutable object with no synchronization. A change made through one setter is not mirrored into
 * any related field, so a caller that changes several linked settings must call each setter
 * itself.
 */
public class GeneralAccount {
	
	/**
	 * Key strings, grouped by topic. Each value is the literal key text, so editing a value
	 * changes the key name that any lookup built on these constants will use.
	 */
	public static final String PREFERENCE_LICENSE = "license";
	public static final String PREFERENCE_MOBILE_ALLOWED = "mobile_allowed";
	public static final String PREFERENCE_ACTIVE_SIP_ACCOUNT = "active_sip_account";
	public static final String PREFERENCE_HD_MODE_ENABLED = "hd_mode_enabled";
	public static final String PREFERENCE_DMS_USER_NAME = "dms_user_name";
	public static final String PREFERENCE_DMS_PASSWORD = "dms_password";
	public static final String PREFERENCE_ADVERTISEMENT_URL = "advertisement_url";
	public static final String PREFERENCE_APP_VERSION = "app_version";
	public static final String PREFERENCE_APP_UPGRADE_MANDATORY = "app_upgrade_mandatory";
	public static final String PREFERENCE_APP_UPGRADE_URL = "app_upgrade_url";
	public static final String PREFERENCE_LOCALE = "locale_code";
	public static final String PREFERENCE_FAVORITES_LIMIT = "favorites_limit";

	/**
	 * SIP keys. The two NO_TSM keys below have their own fields, kept apart from the plain realm
	 * and registrar fields.
	 */
	public static final String PREFERENCE_SIP_TRANSPORT = "sip_transport";
	public static final String PREFERENCE_SIP_REALM = "sip_realm";
	public static final String PREFERENCE_SIP_REGISTRAR = "sip_registrar";
	public static final String PREFERENCE_SIP_REALM_NO_TSM = "sip_realm_no_tsm";
	public static final String PREFERENCE_SIP_REGISTRAR_NO_TSM = "sip_registrar_no_tsm";
	public static final String PREFERENCE_SIP_REGISTRATION_TIMEOUT = "sip_registration_timeout";
	public static final String PREFERENCE_SIP_REGISTRAR_PORT = "sip_registrar_port";
	
	/**
	 * Keys for the two network flags. The matching fields default to Wi-Fi on and 3G off.
	 */
	public static final String PREFERENCE_NETWORK_USE_WIFI = "network_use_wifi";
	public static final String PREFERENCE_NETWORK_USE_3G = "network_use_3G";

	/**
	 * LDAP keys. The *_FIELD keys go with String fields that default to empty text, not null.
	 */
	public static final String PREFERENCE_LDAP_NAME = "ldap_name";
	public static final String PREFERENCE_LDAP_SERVER = "ldap_server";
	public static final String PREFERENCE_LDAP_PORT = "ldap_port";
	public static final String PREFERENCE_LDAP_USER_NAME = "ldap_user_name";
	public static final String PREFERENCE_LDAP_PASSWORD = "ldap_password";
	public static final String PREFERENCE_LDAP_SECURE = "ldap_secure";
	public static final String PREFERENCE_LDAP_AUTHENTICATION_METHOD = "ldap_authentication_method";
	public static final String PREFERENCE_LDAP_BASE_DN = "ldap_base_dn";
	public static final String PREFERENCE_LDAP_MAX_HITS = "ldap_max_hits";
	public static final String PREFERENCE_LDAP_DISPLAY_NAME_FIELD = "ldap_display_name_field";
	public static final String PREFERENCE_LDAP_FIRST_NAME_FIELD = "ldap_first_name_field";
	public static final String PREFERENCE_LDAP_LAST_NAME_FIELD = "ldap_last_name_field";
	public static final String PREFERENCE_LDAP_MIDDLE_NAME_FIELD = "ldap_middle_name_field";
	public static final String PREFERENCE_LDAP_DEPARTMENT_FIELD = "ldap_department_field";
	public static final String PREFERENCE_LDAP_PHONE_NUMBER_FIELD = "ldap_phone_number_field";
	public static final String PREFERENCE_LDAP_SHORT_NUMBER_FIELD = "ldap_short_number_field";
	public static final String PREFERENCE_LDAP_MOBILE_NUMBER_FIELD = "ldap_mobile_number_field";
	public static final String PREFERENCE_LDAP_SHORT_MOBILE_NUMBER_FIELD = "ldap_short_mobile_number_field";
	public static final String PREFERENCE_LDAP_MAIL_FIELD = "ldap_mail_field";
	public static final String PREFERENCE_LDAP_TITLE_FIELD = "ldap_title_field";
	public static final String PREFERENCE_LDAP_PHOTO_FIELD = "ldap_photo_field";
	/**
	 * These two values end in "ldap_unique_id" and "ldap_presence_id", without the "_field" suffix
	 * their siblings carry. Match them exactly as written.
	 */
	public static final String PREFERENCE_LDAP_UNIQUE_ID_FIELD = "ldap_unique_id";
	public static final String PREFERENCE_LDAP_PRESENCE_ID_FIELD = "ldap_presence_id";
	public static final String PREFERENCE_LDAP_CLICK_ACTION = "ldap_click_action";
	/**
	 * This value is "display_name", with no "ldap_" prefix, and it differs from the
	 * PREFERENCE_LDAP_DISPLAY_NAME_FIELD value above. The two constants are different keys.
	 */
	public static final String PREFERENCE_LDAP_DISPLAY_NAME = "display_name";
	
	public static final String PREFERENCE_AVATAR_URL = "avatar_url";
	public static final String PREFERENCE_PRESENCE_STATUS = "presence_status";
	public static final String PREFERENCE_PRESENCE_NOTE = "presence_note";
	public static final String PREFERENCE_DND = "dnd";
	
	public static final String PREFERENCE_TUNEL_ENABLED = "tunel_enabled";
	public static final String PREFERENCE_REG_WITHOUT_TUNNEL = "registration_without_tunel";
	public static final String PREFERENCE_TUNEL_PORT = "tunel_port";
	public static final String PREFERENCE_TUNEL_IP = "tunel_ip";
	public static final String PREFERENCE_TUNEL_R_LEVEL = "tunel_redundancy_level";
	public static final String PREFERENCE_TUNEL_T_TYPE = "tunel_transport_type";
	public static final String PREFERENCE_TUNEL_IP_BACKUP = "tunel_ip_backup";
	public static final String PREFERENCE_TUNEL_SIP_SERVER_IP = "tunel_sip_server_ip";

	public static final String PREFERENCE_WP_ACCESS_ENABLED = "wp_access_enabled";
	public static final String PREFERENCE_WP_AUTH_URL = "wp_auth_url";	
	public static final String PREFERENCE_WP_LOGIN_URL = "wp_login_url";	
	
	public static final String PREFERENCE_PUBLIC_IP_SERVICE_URL = "public_ip_service_url";
	public static final String PREFERENCE_PUBLIC_IP = "public_ip";
	
	/**
	 * The value is spelled exactly "status_notifcation_checkbox". Any code matching on this key
	 * must use the same text.
	 */
	public static final String PREFERENCE_STATUS_NOTIFICATION = "status_notifcation_checkbox";
	
	public static final String PREFERENCE_BALANCE = "balance_ussd";
	public static final String PREFERENCE_REMAINING_MINUTES = "remaining_minutes_ussd";
	
	public static final String PREFERENCE_RECHARGE_BUTTON_URL = "recharge_button_url";
	
	public static final String PREFERENCE_TEST_CALL_ENABLED = "test_call_enabled";
	public static final String PREFERENCE_TEST_CALL_NUMBER = "test_call_number";
	public static final String PREFERENCE_CALL_TO_MAKE = "call_to_make";
	
	public static final String PREFERENCE_VCC = "vcc";
	public static final String PREFERENCE_VCC_RSSI_THRESHOLD = "vcc_rssi_threshold";
	public static final String PREFERENCE_VCC_MIN_NOTIFICATIONS_INTERVAL = "vcc_min_notifications_interval";
	
	public static final String PREFERENCE_REGISTRATION_STATE = "user_registration_state";
	
	public static final String PREFERENCE_RCC_TERMINAL = "rcc_terminal";
	
	public static final String PREFERENCE_CALL_CENTER_CALL_NUMBER = "call_center_call_number";

	/**
	 * Error codes run from 1 to 7 with no gaps or duplicates. dmsErrorCode is never initialized,
	 * so a new object reports 0, which matches none of these.
	 */
	public static final int ERROR_INVALID_CREDENTIALS = 1;
	public static final int ERROR_INVALID_LICENSE = 2;
	public static final int ERROR_FILE_NOT_FOUND = 3;
	public static final int ERROR_UNKNOWN = 4;
	public static final int ERROR_NO_DESTINATION = 5;
	public static final int ERROR_CUSTOM = 6;
	public static final int ERROR_PARSING_IDMS = 7;
	
	/**
	 * Starts as null, not "", because it has no initializer. Callers must handle null until the
	 * setter runs.
	 */
	private String callCenterCallNumber;
	
	/**
	 * Defaults to 0. setActiveSipAccount accepts any int, including negatives, without checking it
	 * against anything.
	 */
	private int activeSipAccount = 0;
	private boolean mobileAllowed = false;
	private String license = "";
	private String dmsUserName = "";
	private String dmsPassword = "";
	private boolean hdModeEnabled = false;
	private String advertisementUrl = "";
	private boolean wpAccessEnabled = false;
	/**
	 * wpAuthUrl and wpLoginUrl default to null, unlike most String fields here, which start as "".
	 */
	private String wpAuthUrl;
	private String wpLoginUrl;
	private String avatarUrl = "";
	
	// app version and upgrade info
	private String appVersion = "";
	private boolean appUpgradeMandatory = false;
	private String appUpgradeUrl = "";
	
	// SIP settings
	private String sipRealm = "";
	private String sipRegistrar = "";
	private String sipRealmNoTsm = "";
	private String sipRegistrarNoTsm = "";
	/**
	 * 5060 is the standard SIP port. It stays unchanged when sipTransport is set, because no
	 * setter links the two.
	 */
	private int sipRegistrarPort = 5060;

	private String sipTransport = "";
	/**
	 * Default of 3600. setSipRegistrationTimeout stores any int as given, so 0 or a negative value
	 * is kept as is.
	 */
	private int sipRegistrationTimeout = 3600;
	private boolean networkUseWifi = true;
	private boolean networkUse3G = false;
	
	// LDAP settings
	private String ldapName = "";
	private String ldapServer = "";
	/**
	 * 389 is the standard LDAP port. setLdapSecure does not change it, so turning on secure mode
	 * leaves the port at whatever was last set.
	 */
	private int ldapPort = 389;
	private String ldapUserName = "";
	private String ldapPassword = "";
	private boolean ldapSecure = false;
	/**
	 * Defaults to the text "BASIC". The setter accepts any string, including null.
	 */
	private String ldapAuthenticationMethod = "BASIC";
	private String ldapBaseDn = "";
	/**
	 * Default cap of 50. The setter does no range check, so 0 or a negative value is stored
	 * unchanged.
	 */
	private int ldapMaxHits = 50;
	private String ldapDisplayNameField = "";
	private String ldapFirstNameField = "";
	private String ldapLastNameField = "";
	private String ldapMiddleNameField = "";
	private String ldapDepartmentField = "";
	private String ldapPhoneNumberField = "";
	private String ldapShortNumberField = "";
	private String ldapMobileNumberField = "";
	private String ldapShortMobileNumberField = "";
	private String ldapMailField = "";
	private String ldapTitleField = "";
	private String ldapPhotoField = "";
	private String ldapUniqueIdField = "";
	private String ldapPresenceIdField = "";
	/**
	 * The default is an Android resource id from R.id, set when the object is built. This
	 * initializer does not go through setDefaultLdapClickAction, so the default is never passed to
	 * EvberenSipClient.
	 */
	private int ldapClickAction = R.id.contact_action_always_ask;
	
	/**
	 * Presence state starts with DND off, status 0 and an empty note. The three fields are
	 * independent, so setting DND does not change presenceStatus.
	 */
	private boolean dnd = false;
	private int presenceStatus = 0;
	private String presenceNote = "";
	
	/**
	 * Tunnel defaults: disabled, port 80, redundancy 0 and empty addresses. Enabling the tunnel
	 * does not fill in the IP or port.
	 */
	private boolean tsmTunelEnabled = false;
	private int tsmTunelPort = 80;
	private String tsmTunelIp = "";
	private int tsmTunelRedundancy = 0;
	private String tsmTunelTransportType = "";
	private String tsmTunelServerIp = "";
	private boolean registrationWithoutTunel = false;
	private String tsmTunelIpBackup = "";
	
	/**
	 * The public IP fields have no initializer, so both are null until their setters run.
	 */
	private String publicIpServiceUrl;
	private String publicIp;
	
	/**
	 * Defaults to false, since it has no initializer.
	 */
	private boolean statusNotification;
	
	/**
	 * localeCode starts as null and favoritesLimit as 0, because neither has an initializer.
	 */
	private String localeCode;
	private int favoritesLimit;
	
	/**
	 * Both numbers start as null.
	 */
	private String balanceNumber;
	private String remainingMinutesNumber;
	
	/**
	 * Defaults: the feature is on, the threshold is -65 and the minimum interval is 30. The
	 * setters store any int without a bound check.
	 */
	private boolean vcc = true;
	private int vccRssiThreshold = -65;
	private int vccMinNotificationsInterval = 30;
	
	private String rccTerminal = "";
	
	/**
	 * Starts as null, since it has no initializer.
	 */
	private String rechargeButtonUrl;
	
	/**
	 * Test call defaults: disabled with an empty number. Enabling it does not check that
	 * testCallNumber is non-empty.
	 */
	private boolean testCallEnabled = false;
	private String testCallNumber = "";	
	
	/**
	 * DMS result slots. The code starts at 0 and the string at null, and the two setters are
	 * independent, so one can be set without the other.
	 */
	private int dmsErrorCode;
	private String dmsErrorString;

	/**
	 * Returns null if setCallCenterCallNumber has never been called.
	 */
	public String getCallCenterCallNumber() {
		return callCenterCallNumber;
	}

	public void setCallCenterCallNumber(String callCenterCallNumber) {
		this.callCenterCallNumber = callCenterCallNumber;
	}
	
	/**
	 * Expected to hold one of the ERROR_ constants, but any int is accepted and returned
	 * unchanged.
	 */
	public int getDmsErrorCode() {
		return dmsErrorCode;
	}

	public void setDmsErrorCode(int dmsErrorCode) {
		this.dmsErrorCode = dmsErrorCode;
	}

	public String getDmsErrorString() {
		return dmsErrorString;
	}

	public void setDmsErrorString(String dmsErrorString) {
		this.dmsErrorString = dmsErrorString;
	}

	/**
	 * Returns the index exactly as stored. Nothing here checks it against a list of SIP accounts.
	 */
	public int getActiveSipAccount() {
		return activeSipAccount;
	}

	public void setActiveSipAccount(int activeSipAccount) {
		this.activeSipAccount = activeSipAccount;
	}

	public boolean isMobileAllowed() {
		return mobileAllowed;
	}

	public void setMobileAllowed(boolean mobileAllowed) {
		this.mobileAllowed = mobileAllowed;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	/**
	 * These return the stored text as is, "" by default. No encoding or masking is applied.
	 */
	public String getDmsUserName() {
		return dmsUserName;
	}

	public void setDmsUserName(String dmsUserName) {
		this.dmsUserName = dmsUserName;
	}

	public String getDmsPassword() {
		return dmsPassword;
	}

	public void setDmsPassword(String dmsPassword) {
		this.dmsPassword = dmsPassword;
	}
	
	/**
	 * Named with a get prefix rather than is, unlike isMobileAllowed. It still just returns the
	 * boolean field.
	 */
	public boolean getHdModeEnabled() {
		return hdModeEnabled;
	}
	
	public void setHdModeEnabled(boolean hdModeEnabled) {
		this.hdModeEnabled = hdModeEnabled;
	}

	public String getAdvertisementUrl() {
		return advertisementUrl;
	}

	public void setAdvertisementUrl(String advertisementUrl) {
		this.advertisementUrl = advertisementUrl;
	}

	public String getSipTransport() {
		return sipTransport;
	}

	public void setSipTransport(String transport) {
		this.sipTransport = transport;
	}

	public String getSipRealm() {
		return sipRealm;
	}

	public void setSipRealm(String sipRealm) {
		this.sipRealm = sipRealm;
	}
	
	public String getSipRegistrar() {
		return sipRegistrar;
	}

	public void setSipRegistrar(String sipRegistrar) {
		this.sipRegistrar = sipRegistrar;
	}
	
	/**
	 * Separate from getSipRealm. setSipRealm never copies into this field, so both keep their own
	 * values.
	 */
	public String getSipRealmNoTsm() {
		return sipRealmNoTsm;
	}

	public void setSipRealmNoTsm(String sipRealmNoTsm) {
		this.sipRealmNoTsm = sipRealmNoTsm;
	}
	
	public String getSipRegistrarNoTsm() {
		return sipRegistrarNoTsm;
	}

	public void setSipRegistrarNoTsm(String sipRegistrarNoTsm) {
		this.sipRegistrarNoTsm = sipRegistrarNoTsm;
	}
	
	/**
	 * Returns 5060 until setSipRegistrarPort stores another value.
	 */
	public int getSipRegistrarPort() {
		return sipRegistrarPort;
	}

	public void setSipRegistrarPort(int sipRegistrarPort) {
		this.sipRegistrarPort = sipRegistrarPort;
	}
	
	public int getSipRegistrationTimeout() {
		return sipRegistrationTimeout;
	}
	
	public void setSipRegistrationTimeout(int timeout) {
		this.sipRegistrationTimeout = timeout;
	}
	
	/**
	 * Both network getters return their own flag. Both can be false, or both true, at the same
	 * time.
	 */
	public boolean getNetworkUseWifi() {
		return networkUseWifi;
	}
	
	public void setNetworkUseWifi(boolean networkUseWifi) {
		this.networkUseWifi = networkUseWifi;
	}
	
	public boolean getNetworkUse3G() {
		return networkUse3G;
	}
	
	public void setNetworkUse3G(boolean networkUse3G) {
		this.networkUse3G = networkUse3G;
	}

	public String getLdapName() {
		return ldapName;
	}

	public void setLdapName(String ldapName) {
		this.ldapName = ldapName;
	}

	public String getLdapServer() {
		return ldapServer;
	}

	public void setLdapServer(String ldapServer) {
		this.ldapServer = ldapServer;
	}

	/**
	 * The value is returned unchanged, whatever isLdapSecure reports.
	 */
	public int getLdapPort() {
		return ldapPort;
	}

	public void setLdapPort(int ldapPort) {
		this.ldapPort = ldapPort;
	}

	public String getLdapUserName() {
		return ldapUserName;
	}

	public void setLdapUserName(String ldapUserName) {
		this.ldapUserName = ldapUserName;
	}

	public String getLdapPassword() {
		return ldapPassword;
	}

	public void setLdapPassword(String ldapPassword) {
		this.ldapPassword = ldapPassword;
	}

	public boolean isLdapSecure() {
		return ldapSecure;
	}

	public void setLdapSecure(boolean ldapSecure) {
		this.ldapSecure = ldapSecure;
	}

	public String getLdapAuthenticationMethod() {
		return ldapAuthenticationMethod;
	}

	public void setLdapAuthenticationMethod(String ldapAuthenticationMethod) {
		this.ldapAuthenticationMethod = ldapAuthenticationMethod;
	}

	public String getLdapBaseDn() {
		return ldapBaseDn;
	}

	public void setLdapBaseDn(String ldapBaseDn) {
		this.ldapBaseDn = ldapBaseDn;
	}

	/**
	 * Returns 50 unless the setter stored another value, which may be 0 or negative.
	 */
	public int getLdapMaxHits() {
		return ldapMaxHits;
	}

	public void setLdapMaxHits(int ldapMaxHits) {
		this.ldapMaxHits = ldapMaxHits;
	}

	public String getLdapDisplayNameField() {
		return ldapDisplayNameField;
	}

	public void setLdapDisplayNameField(String ldapDisplayNameField) {
		this.ldapDisplayNameField = ldapDisplayNameField;
	}

	public String getLdapFirstNameField() {
		return ldapFirstNameField;
	}

	public void setLdapFirstNameField(String ldapFirstNameField) {
		this.ldapFirstNameField = ldapFirstNameField;
	}

	public String getLdapLastNameField() {
		return ldapLastNameField;
	}

	public void setLdapLastNameField(String ldapLastNameField) {
		this.ldapLastNameField = ldapLastNameField;
	}

	public String getLdapMiddleNameField() {
		return ldapMiddleNameField;
	}

	public void setLdapMiddleNameField(String ldapMiddleNameField) {
		this.ldapMiddleNameField = ldapMiddleNameField;
	}

	public String getLdapDepartmentField() {
		return ldapDepartmentField;
	}

	public void setLdapDepartmentField(String ldapDepartmentField) {
		this.ldapDepartmentField = ldapDepartmentField;
	}

	public String getLdapPhoneNumberField() {
		return ldapPhoneNumberField;
	}

	public void setLdapPhoneNumberField(String ldapPhoneNumberField) {
		this.ldapPhoneNumberField = ldapPhoneNumberField;
	}

	public String getLdapShortNumberField() {
		return ldapShortNumberField;
	}

	public void setLdapShortNumberField(String ldapShortNumberField) {
		this.ldapShortNumberField = ldapShortNumberField;
	}
	
	public String getLdapMobileNumberField() {
		return ldapMobileNumberField;
	}
	
	public void setLdapMobileNumberField(String ldapMobileNumberField) {
		this.ldapMobileNumberField = ldapMobileNumberField;
	}
	
	public String getLdapShortMobileNumberField() {
		return ldapShortMobileNumberField;
	}
	
	public void setLdapShortMobileNumberField(String ldapShortMobileNumberField) {
		this.ldapShortMobileNumberField = ldapShortMobileNumberField;
	}

	public String getLdapMailField() {
		return ldapMailField;
	}

	public void setLdapMailField(String ldapMailField) {
		this.ldapMailField = ldapMailField;
	}

	public String getLdapTitleField() {
		return ldapTitleField;
	}

	public void setLdapTitleField(String ldapTitleField) {
		this.ldapTitleField = ldapTitleField;
	}
	
	public String getLdapPhotoField() {
		return ldapPhotoField;
	}
	
	public void setLdapPhotoField(String ldapPhotoField) {
		this.ldapPhotoField = ldapPhotoField;
	}

	public String getLdapUniqueIdField() {
		return ldapUniqueIdField;
	}

	public void setLdapUniqueIdField(String ldapUniqueIdField) {
		this.ldapUniqueIdField = ldapUniqueIdField;
	}
	
	public String getLdapPresenceIdField() {
		return ldapPresenceIdField;
	}
	
	public void setLdapPresenceIdField(String ldapPresenceIdField) {
		this.ldapPresenceIdField = ldapPresenceIdField;
	}
	
	/**
	 * Unlike the other setters, this one also persists the value through EvberenSipClient, so the
	 * field and the saved default change together. Keep the assignment first so this object
	 * already holds the new action when the save call runs.
	 */
	public void setDefaultLdapClickAction(int action) {
		ldapClickAction = action;
		EvberenSipClient.saveDefaultLdapClickAction(action);
	}
	
	/**
	 * Returns only the in-memory field. It does not reload the value from the store that the
	 * setter writes to.
	 */
	public int getDefaultLdapClickAction() {
		return ldapClickAction;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	public String getAppUpgradeUrl() {
		return appUpgradeUrl;
	}
	
	public void setAppUpgradeUrl(String appUpgradeUrl) {
		this.appUpgradeUrl = appUpgradeUrl;
	}
	
	/**
	 * Reports the DND flag. It does not read presenceStatus.
	 */
	public boolean isDnd() {
		return dnd;
	}
	
	public void setDnd(boolean dnd) {
		this.dnd = dnd;
	}
	
	public int getPresenceStatus() {
		return presenceStatus;
	}
	
	public void setPresenceStatus(int presenceStatus) {
		this.presenceStatus = presenceStatus;
	}
	
	public String getPresenceNote() {
		return presenceNote;
	}
	
	public void setPresenceNote(String presenceNote) {
		this.presenceNote = presenceNote;
	}
	
	/**
	 * Reports only the flag. The port, IP and backup IP keep their own values whether or not the
	 * tunnel is enabled.
	 */
	public boolean isTsmTunelEnabled() {
		return tsmTunelEnabled;
	}
	
	public void setTsmTunelEnabled(boolean enabled) {
		this.tsmTunelEnabled = enabled;
	}
	
	public void setTsmTunelPort(int tsmTunelPort) {
		this.tsmTunelPort = tsmTunelPort;
	}
	
	public int getTsmTunelPort() {
		return tsmTunelPort;
	}
	
	public void setTsmTunelIp(String tsmTunelIp) {
		this.tsmTunelIp = tsmTunelIp;
	}
	
	public String getTsmTunelIp() {
		return tsmTunelIp;
	}
	
	/**
	 * Stores any int. Defaults to 0.
	 */
	public void setTsmTunelRedundancy(int tsmTunelRedundancy) {
		this.tsmTunelRedundancy = tsmTunelRedundancy;
	}
	
	public int getTsmTunelRedundancy() {
		return tsmTunelRedundancy;
	}
	
	public void setTsmTunelTransportType(String tsmTunelTransportType) {
		this.tsmTunelTransportType = tsmTunelTransportType;
	}
	
	public String getTsmTunelIpBackup() {
		return tsmTunelIpBackup;
	}
	
	public void setTsmTunelIpBackup(String tsmTunelIpBackup) {
		this.tsmTunelIpBackup = tsmTunelIpBackup;
	}
	
	/**
	 * Defaults to false and is independent of isTsmTunelEnabled, so both flags can be true
	 * together.
	 */
	public boolean isRegistrationWithoutTunel() {
		return registrationWithoutTunel;
	}
	
	public void setRegistrationWithoutTunel(boolean isRegistrationWithoutTunel) {
		this.registrationWithoutTunel = isRegistrationWithoutTunel;
	}
	
	public String getTsmTunelTransportType() {
		return tsmTunelTransportType;
	}
	
	/**
	 * Appends the index to a fixed prefix. For example, index 3 gives
	 * "general_account_preferences3", and -1 gives "general_account_preferences-1", since
	 * Integer.toString keeps the minus sign.
	 */
	public static String getPreferencesTag(int index) {
		return "general_account_preferences" + Integer.toString(index);
	}

	public String getLocaleCode() {
		return localeCode;
	}

	public void setLocaleCode(String localeCode) {
		this.localeCode = localeCode;
	}

	/**
	 * Returns 0 for a new object, because the field has no initializer.
	 */
	public int getFavoritesLimit() {
		return favoritesLimit;
	}

	public void setFavoritesLimit(int favoritesLimit) {
		this.favoritesLimit = favoritesLimit;
	}

	/**
	 * Defaults to false. Enabling access does not check that the auth and login URLs are set, and
	 * both start as null.
	 */
	public boolean isWpAccessEnabled() {
		return wpAccessEnabled;
	}

	public void setWpAccessEnabled(boolean wpAccessEnabled) {
		this.wpAccessEnabled = wpAccessEnabled;
	}

	public String getWpAuthUrl() {
		return wpAuthUrl;
	}

	public void setWpAuthUrl(String wpAuthUrl) {
		this.wpAuthUrl = wpAuthUrl;
	}

	public String getWpLoginUrl() {
		return wpLoginUrl;
	}

	public void setWpLoginUrl(String wpLoginUrl) {
		this.wpLoginUrl = wpLoginUrl;
	}

	public String getTsmTunelServerIp() {
		return tsmTunelServerIp;
	}

	public void setTsmTunelServerIp(String tsmTunelServerIp) {
		this.tsmTunelServerIp = tsmTunelServerIp;
	}

	/**
	 * Returns null until setPublicIpServiceUrl is called.
	 */
	public String getPublicIpServiceUrl() {
		return publicIpServiceUrl;
	}

	public void setPublicIpServiceUrl(String publicIpServiceUrl) {
		this.publicIpServiceUrl = publicIpServiceUrl;
	}

	/**
	 * Returns null until setPublicIp is called. The value is not looked up here.
	 */
	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	/**
	 * Returns false until the setter stores true.
	 */
	public boolean getStatusNotification() {
		return statusNotification;
	}

	public void setStatusNotification(boolean statusNotification) {
		this.statusNotification = statusNotification;
	}

	/**
	 * Both this and getRemainingMinutesNumber return null until their setters run.
	 */
	public String getBalanceNumber() {
		return balanceNumber;
	}

	public void setBalanceNumber(String balanceNumber) {
		this.balanceNumber = balanceNumber;
	}

	public String getRemainingMinutesNumber() {
		return remainingMinutesNumber;
	}

	public void setRemainingMinutesNumber(String remainingMinutesNumber) {
		this.remainingMinutesNumber = remainingMinutesNumber;
	}

	/**
	 * Returns null until setRechargeButtonUrl is called.
	 */
	public String getRechargeButtonUrl() {
		return rechargeButtonUrl;
	}

	public void setRechargeButtonUrl(String rechargeButtonUrl) {
		this.rechargeButtonUrl = rechargeButtonUrl;
	}

	public boolean isTestCallEnabled() {
		return testCallEnabled;
	}

	public void setTestCallEnabled(boolean testCallEnabled) {
		this.testCallEnabled = testCallEnabled;
	}

	public String getTestCallNumber() {
		return testCallNumber;
	}

	public void setTestCallNumber(String testCallNumber) {
		this.testCallNumber = testCallNumber;
	}

	/**
	 * Returns 30 by default. The value is used as given, with no unit conversion here.
	 */
	public int getVccMinNotificationsInterval() {
		return vccMinNotificationsInterval;
	}

	public void setVccMinNotificationsInterval(int vccMinNotificationsInterval) {
		this.vccMinNotificationsInterval = vccMinNotificationsInterval;
	}

	/**
	 * Returns -65 by default. Any int the setter received is returned unchanged.
	 */
	public int getVccRssiThreshold() {
		return vccRssiThreshold;
	}

	public void setVccRssiThreshold(int vccRssiThreshold) {
		this.vccRssiThreshold = vccRssiThreshold;
	}

	/**
	 * Defaults to true, unlike most flags here, which start false.
	 */
	public boolean isVcc() {
		return vcc;
	}

	public void setVcc(boolean vcc) {
		this.vcc = vcc;
	}

	/**
	 * Returns "" by default.
	 */
	public String getRccTerminal() {
		return rccTerminal;
	}

	/**
	 * The parameter keeps the name rccTerinal. It is stored into rccTerminal unchanged.
	 */
	public void setRccTerminal(String rccTerinal) {
		this.rccTerminal = rccTerinal;
	}
}
