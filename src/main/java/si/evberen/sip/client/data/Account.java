package si.evberen.sip.client.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class Account.
 */
public class Account {

	/** The account ready. */
	public static final String PREFERENCE_ACCOUNT_READY = "account_ready";

	/** The account registered. */
	public static final String PREFERENCE_ACCOUNT_REGISTERED = "account_registered";

	/** The user name. */
	public static final String PREFERENCE_USER_NAME = "user_name";

	/** The sip user name. */
	public static final String PREFERENCE_SIP_USERNAME = "sip_user_name";

	/** The sip password. */
	public static final String PREFERENCE_SIP_PASSWORD = "sip_password";

	/** The display name. */
	public static final String PREFERENCE_DISPLAY_NAME = "display_name";

	/** The sip realm. */
	public static final String PREFERENCE_SIP_REALM = "sip_realm";

	/** The sip registrar. */
	public static final String PREFERENCE_SIP_REGISTRAR = "sip_registrar";

	/** The sip realm without TSM. */
	public static final String PREFERENCE_SIP_REALM_NO_TSM = "sip_realm_no_tsm";

	/** The sip registrar without TSM. */
	public static final String PREFERENCE_SIP_REGISTRAR_NO_TSM = "sip_registrar_no_tsm";

	/** The sip registrar port. */
	public static final String PREFERENCE_SIP_REGISTRAR_PORT = "sip_registrar_port";

	/** The sip transport. */
	public static final String PREFERENCE_SIP_TRANSPORT = "sip_transport";

	/** The use early ims. */
	public static final String PREFERENCE_USE_EARLY_IMS = "use_early_ims";

	/** The sip registration timeout. */
	public static final String PREFERENCE_SIP_REGISTRATION_TIMEOUT = "sip_registration_timeout";

	/** The use stun for sip. */
	public static final String PREFERENCE_USE_STUN_FOR_SIP = "use_stun_for_sip";

	/** The use stun for ice. */
	public static final String PREFERENCE_USE_STUN_FOR_ICE = "use_stun_for_ice";

	/** The use turn for ice. */
	public static final String PREFERENCE_USE_TURN_FOR_ICE = "use_turn_for_ice";

	/** The use ice. */
	public static final String PREFERENCE_USE_ICE = "use_ice";

	/** The stun server. */
	public static final String PREFERENCE_STUN_SERVER = "stun_server";

	/** The stun server port. */
	public static final String PREFERENCE_STUN_SERVER_PORT = "stun_server_port";

	/** The stun user name. */
	public static final String PREFERENCE_STUN_USER_NAME = "stun_user_name";

	/** The stun password. */
	public static final String PREFERENCE_STUN_PASSWORD = "stun_password";

	/** The sms enabled. */
	public static final String PREFERENCE_SMS_ENABLED = "sms_enabled";

	/** The rcs enabled. */
	public static final String PREFERENCE_RCS_ENABLED = "rcs_enabled";

	/** The it terminal id. */
	public static final String PREFERENCE_IT_TERMINAL_ID = "it_terminal_id";

	/** The pbx enabled. */
	public static final String PREFERENCE_PBX_ENABLED = "pbx_enabled";

	/** The terminal dn set. */
	public static final String PREFERENCE_TERMINAL_DN_SET = "terminal_dn_set";

	/** The uicc pickup. */
	public static final String PREFERENCE_UICC_PICKUP = "uicc_pickup";

	/** The uicc transfer. */
	public static final String PREFERENCE_UICC_TRANSFER = "uicc_transfer";

	/** The account type. */
	public static final String PREFERENCE_ACCOUNT_TYPE = "account_type";

	/** The DND */
	public static final String PREFERENCE_DND = "dnd";

	/** The use pcma. */
	public static final String PREFERENCE_USE_PCMA = "use_pcma";

	/** The use pcmu. */
	public static final String PREFERENCE_USE_PCMU = "use_pcmu";

	/** The use gsm. */
	public static final String PREFERENCE_USE_GSM = "use_gsm";

	/** The use opus. */
	public static final String PREFERENCE_USE_OPUS = "use_opus";

	/** The use g722. */
	public static final String PREFERENCE_USE_G722 = "use_g722";

	/** The use g722ab. */
	public static final String PREFERENCE_USE_G729AB = "use_g722ab";

	/** The use amrnboa. */
	public static final String PREFERENCE_USE_AMRNBOA = "use_amrnboa";

	/** The use amrnbbe. */
	public static final String PREFERENCE_USE_AMRNBBE = "use_amrnbbe";

	/** The use speexnb. */
	public static final String PREFERENCE_USE_SPEEXNB = "use_speexnb";

	/** The use speexwb. */
	public static final String PREFERENCE_USE_SPEEXWB = "use_speexwb";

	/** The use speexuwb. */
	public static final String PREFERENCE_USE_SPEEXUWB = "use_speexuwb";

	/** The use ilbc. */
	public static final String PREFERENCE_USE_ILBC = "use_ilbc";

	/** The video codecs enabled. */
	public static final String PREFERENCE_VIDEO_CODECS_ENABLED = "video_codecs_enabled";

	/** The use h264bp. */
	public static final String PREFERENCE_USE_H264BP = "use_h264bp";

	/** The use h264mp. */
	public static final String PREFERENCE_USE_H264MP = "use_h264mp";

	/** The use h263p. */
	public static final String PREFERENCE_USE_H263P = "use_h263p";

	/** The use h263. */
	public static final String PREFERENCE_USE_H263 = "use_h263";

	/** The use vp8. */
	public static final String PREFERENCE_USE_VP8 = "use_vp8";

	/** The use mp4ves. */
	public static final String PREFERENCE_USE_MP4VES = "use_mp4ves";

	/** The use theora. */
	public static final String PREFERENCE_USE_THEORA = "use_theora";

	/** The tunel enabled. */
	public static final String PREFERENCE_TUNEL_ENABLED = "tunel_enabled";

	/** The tunel ip. */
	public static final String PREFERENCE_TUNEL_IP = "tunel_ip";

	/** The tunel ip backup. */
	public static final String PREFERENCE_TUNEL_IP_BACKUP = "tunel_ip_backup";

	/** The tunel port. */
	public static final String PREFERENCE_TUNEL_PORT = "tunel_port";

	/** The tunel redundancy level. */
	public static final String PREFERENCE_TUNEL_R_LEVEL = "tunel_redundancy_level";

	/** The tunel sip server ip. */
	public static final String PREFERENCE_TUNEL_SIP_SERVER_IP = "tunel_sip_server_ip";

	/** The tunel transport type. */
	public static final String PREFERENCE_TUNEL_T_TYPE = "tunel_transport_type";

	/** The vpn tunel enabled. */
	public static final String PREFERENCE_VPN_TUNEL_ENABLED = "vpn_tunnel_enabled";

	/** The vpn tunel url. */
	public static final String PREFERENCE_VPN_TUNEL_URL = "vpn_tunnel_url";

	/** The registration without tunel. */
	public static final String PREFERENCE_REG_WITHOUT_TUNNEL = "registration_without_tunel";

	/** The terminals. */
	private List<Terminal> terminals;

	/** The user name. */
	private String userName = "";

	/** The sip user name. */
	private String sipUserName = "";

	/** The sip password. */
	private String sipPassword = "";

	/** The display name. */
	private String displayName = "";

	/** The sip realm. */
	private String sipRealm = "";

	/** The sip registrar. */
	private String sipRegistrar = "";

	/** The sip realm without TSM. */
	private String sipRealmNoTsm = "";

	/** The sip registrar without TSM. */
	private String sipRegistrarNoTsm = "";

	/** The sip registrar port. */
	private int sipRegistrarPort = 5060;

	/** The sip transport. */
	private String sipTransport = "";

	/** The use early ims. */
	private boolean useEarlyIms = true;

	/** The sip registration timeout. */
	private int sipRegistrationTimeout = 3600;

	/** The use stun for sip. */
	private boolean useStunForSip = false;

	/** The use stun for ice. */
	private boolean useStunForIce = false;

	/** The use turn for ice. */
	private boolean useTurnForIce = false;

	/** The use ice. */
	private boolean useIce = false;

	/** The stun server. */
	private String stunServer = "";

	/** The stun server port. */
	private int stunServerPort = 3478;

	/** The stun user name. */
	private String stunUserName = "";

	/** The stun password. */
	private String stunPassword = "";

	/** The sms enabled. */
	private boolean smsEnabled = false;

	/** The rcs enabled. */
	private boolean rcsEnabled = false;

	/** The it terminal id. */
	private String itTerminalId = "";

	/** The pbx enabled. */
	private boolean pbxEnabled = false;

	/** The termianal dn. */
	private String termianalDn = "";

	/** The uicc pickup. */
	private String uiccPickup = "";

	/** The uicc transfer. */
	private String uiccTransfer = "";

	/** The account type. */
	private String accountType = "";

	/** The PCMA enabled. */
	private boolean PCMAEnabled = false;

	/** The PCMU enabled. */
	private boolean PCMUEnabled = false;

	/** The GSM enabled. */
	private boolean GSMEnabled = false;

	/** The OPUS enabled. */
	private boolean OPUSEnabled = false;

	/** The G722 enabled. */
	private boolean G722Enabled = false;

	/** The G729AB enabled. */
	private boolean G729ABEnabled = false;

	/** The AMRNBOA enabled. */
	private boolean AMRNBOAEnabled = false;

	/** The AMRNBBE enabled. */
	private boolean AMRNBBEEnabled = false;

	/** The SPEEXNB enabled. */
	private boolean SPEEXNBEnabled = false;

	/** The SPEEXWB enabled. */
	private boolean SPEEXWBEnabled = false;

	/** The SPEEXUWB enabled. */
	private boolean SPEEXUWBEnabled = false;

	/** The ILBC enabled. */
	private boolean ILBCEnabled = false;

	/** The H264 bp enabled. */
	private boolean H264BPEnabled = false;

	/** The H264 mp enabled. */
	private boolean H264MPEnabled = false;

	/** The H263P enabled. */
	private boolean H263PEnabled = false;

	/** The H263 enabled. */
	private boolean H263Enabled = false;

	/** The VP8 enabled. */
	private boolean VP8Enabled = false;

	/** The MP4VES enabled. */
	private boolean MP4VESEnabled = false;

	/** The THEORA enabled. */
	private boolean THEORAEnabled = false;

	/** The tsm tunel enabled. */
	private boolean tsmTunelEnabled = false;

	/** The tsm tunel port. */
	private int tsmTunelPort = 80;

	/** The tsm tunel ip. */
	private String tsmTunelIp = "";

	/** The tsm tunel redundancy. */
	private int tsmTunelRedundancy = 0;

	/** The tsm tunel transport type. */
	private String tsmTunelTransportType = "";

	/** The tsm tunel server ip. */
	private String tsmTunelServerIp = "";

	/**
	 * This flag and the URL below are kept apart from the tsm tunnel fields. Their preference keys
	 * use the spelling "tunnel" while the fields use "tunel".
	 */
	private boolean vpnTunelEnabled = false;

	/**
	 * Starts empty and stays empty until setVpnTunelUrl is called. No URL format is checked.
	 */
	private String vpnTunelUrl = "";

	/** The registration without tunel. */
	private boolean registrationWithoutTunel = false;

	/** The tsm tunel ip backup. */
	private String tsmTunelIpBackup = "";

	/** The app version. */
	private String appVersion = "";

	/** The app upgrade mandatory. */
	private boolean appUpgradeMandatory = false;

	/** The videoCodecsEnabled. */
	private boolean videoCodecsEnabled = true;

	/** The is account ready. */
	private boolean isAccountReady = false;

	/** The is account registered. */
	private boolean isAccountRegistered = false;

	/** The is DND enabled. */
	private boolean dnd = false;

	/**
	 * Gets the user name.
	 * 
	 * @return the user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Sets the user name.
	 * 
	 * @param userName
	 *            the new user name
	 */
	public void setUserName(String userName) {
		// String fields start as empty strings rather than null. Passing null here replaces that
		// default, and callers reading it must then handle null.
		this.userName = userName;
	}

	/**
	 * Gets the sip user name.
	 * 
	 * @return the sip user name
	 */
	public String getSipUserName() {
		return sipUserName;
	}

	/**
	 * Sets the sip user name.
	 * 
	 * @param sipUserName
	 *            the new sip user name
	 */
	public void setSipUserName(String sipUserName) {
		this.sipUserName = sipUserName;
	}

	/**
	 * Gets the sip password.
	 * 
	 * @return the sip password
	 */
	public String getSipPassword() {
		return sipPassword;
	}

	/**
	 * Sets the sip password.
	 * 
	 * @param sipPassword
	 *            the new sip password
	 */
	public void setSipPassword(String sipPassword) {
		// Stored as given in the object with no transformation.
		this.sipPassword = sipPassword;
	}

	/**
	 * Gets the display name.
	 * 
	 * @return the display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the display name.
	 * 
	 * @param displayName
	 *            the new display name
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Gets the sip realm.
	 * 
	 * @return the sip realm
	 */
	public String getSipRealm() {
		return sipRealm;
	}

	/**
	 * Sets the sip realm.
	 * 
	 * @param sipRealm
	 *            the new sip realm
	 */
	public void setSipRealm(String sipRealm) {
		this.sipRealm = sipRealm;
	}

	/**
	 * Gets the sip registrar.
	 * 
	 * @return the sip registrar
	 */
	public String getSipRegistrar() {
		return sipRegistrar;
	}

	/**
	 * Sets the sip registrar.
	 * 
	 * @param sipRegistrar
	 *            the new sip registrar
	 */
	public void setSipRegistrar(String sipRegistrar) {
		this.sipRegistrar = sipRegistrar;
	}

	/**
	 * Gets the sip realm without TSM.
	 * 
	 * @return the sip realm without TSM
	 */
	public String getSipRealmNoTsm() {
		return sipRealmNoTsm;
	}

	/**
	 * Sets the sip realm without TSM.
	 * 
	 * @param sipRealmNoTsm
	 *            the new sip realm without TSM
	 */
	public void setSipRealmNoTsm(String sipRealmNoTsm) {
		// This is kept separately from sipRealm. Setting one never changes the other.
		this.sipRealmNoTsm = sipRealmNoTsm;
	}

	/**
	 * Gets the sip registrar without TSM.
	 * 
	 * @return the sip registrar without TSM
	 */
	public String getSipRegistrarNoTsm() {
		return sipRegistrarNoTsm;
	}

	/**
	 * Sets the sip registrar without TSM.
	 * 
	 * @param sipRegistrarNoTsm
	 *            the new sip registrar without TSM
	 */
	public void setSipRegistrarNoTsm(String sipRegistrarNoTsm) {
		// This is kept separately from sipRegistrar. Setting one never changes the other.
		this.sipRegistrarNoTsm = sipRegistrarNoTsm;
	}

	/**
	 * Gets the sip registrar port.
	 * 
	 * @return the sip registrar port
	 */
	public int getSipRegistrarPort() {
		return sipRegistrarPort;
	}

	/**
	 * Sets the sip registrar port.
	 * 
	 * @param sipRegistrarPort
	 *            the new sip registrar port
	 */
	public void setSipRegistrarPort(int sipRegistrarPort) {
		// No range check is made. The default is 5060, so an account that never calls this uses
		// that port.
		this.sipRegistrarPort = sipRegistrarPort;
	}

	/**
	 * Gets the sip transport.
	 * 
	 * @return the sip transport
	 */
	public String getSipTransport() {
		return sipTransport;
	}

	/**
	 * Sets the sip transport.
	 * 
	 * @param sipTransport
	 *            the new sip transport
	 */
	public void setSipTransport(String sipTransport) {
		// Starts as an empty string. No particular set of transport names is enforced.
		this.sipTransport = sipTransport;
	}

	/**
	 * Checks if is use early ims.
	 * 
	 * @return true, if is use early ims
	 */
	public boolean isUseEarlyIms() {
		return useEarlyIms;
	}

	/**
	 * Sets the use early ims.
	 * 
	 * @param useEarlyIms
	 *            the new use early ims
	 */
	public void setUseEarlyIms(boolean useEarlyIms) {
		// Unlike most flags here, this one defaults to true, so it stays on unless explicitly
		// cleared.
		this.useEarlyIms = useEarlyIms;
	}

	/**
	 * Gets the sip registration timeout.
	 * 
	 * @return the sip registration timeout
	 */
	public int getSipRegistrationTimeout() {
		return sipRegistrationTimeout;
	}

	/**
	 * Sets the sip registration timeout.
	 * 
	 * @param sipRegistrationTimeout
	 *            the new sip registration timeout
	 */
	public void setSipRegistrationTimeout(int sipRegistrationTimeout) {
		// The value is stored as given, with no check on zero or negative values. The default is
		// 3600.
		this.sipRegistrationTimeout = sipRegistrationTimeout;
	}

	/**
	 * Checks if is use stun for sip.
	 * 
	 * @return true, if is use stun for sip
	 */
	public boolean isUseStunForSip() {
		return useStunForSip;
	}

	/**
	 * Sets the use stun for sip.
	 * 
	 * @param useStunForSip
	 *            the new use stun for sip
	 */
	public void setUseStunForSip(boolean useStunForSip) {
		// Defaults to false. It is independent of the ICE flags below.
		this.useStunForSip = useStunForSip;
	}

	/**
	 * Checks if is use stun for ice.
	 * 
	 * @return true, if is use stun for ice
	 */
	public boolean isUseStunForIce() {
		return useStunForIce;
	}

	/**
	 * Sets the use stun for ice.
	 * 
	 * @param useStunForIce
	 *            the new use stun for ice
	 */
	public void setUseStunForIce(boolean useStunForIce) {
		this.useStunForIce = useStunForIce;
	}

	/**
	 * Checks if is use turn for ice.
	 * 
	 * @return true, if is use turn for ice
	 */
	public boolean isUseTurnForIce() {
		return useTurnForIce;
	}

	/**
	 * Sets the use turn for ice.
	 * 
	 * @param useTurnForIce
	 *            the new use turn for ice
	 */
	public void setUseTurnForIce(boolean useTurnForIce) {
		this.useTurnForIce = useTurnForIce;
	}

	/**
	 * Checks if is use ice.
	 * 
	 * @return true, if is use ice
	 */
	public boolean isUseIce() {
		return useIce;
	}

	/**
	 * Sets the use ice.
	 * 
	 * @param useIce
	 *            the new use ice
	 */
	public void setUseIce(boolean useIce) {
		// Defaults to false. The STUN and TURN ICE flags are stored separately and do not depend
		// on this one.
		this.useIce = useIce;
	}

	/**
	 * Gets the stun server.
	 * 
	 * @return the stun server
	 */
	public String getStunServer() {
		return stunServer;
	}

	/**
	 * Sets the stun server.
	 * 
	 * @param stunServer
	 *            the new stun server
	 */
	public void setStunServer(String stunServer) {
		// Starts as an empty string. The port is held separately in stunServerPort.
		this.stunServer = stunServer;
	}

	/**
	 * Gets the stun server port.
	 * 
	 * @return the stun server port
	 */
	public int getStunServerPort() {
		return stunServerPort;
	}

	/**
	 * Sets the stun server port.
	 * 
	 * @param stunServerPort
	 *            the new stun server port
	 */
	public void setStunServerPort(int stunServerPort) {
		// Defaults to 3478 until set. The value is not validated.
		this.stunServerPort = stunServerPort;
	}

	/**
	 * Gets the stun user name.
	 * 
	 * @return the stun user name
	 */
	public String getStunUserName() {
		return stunUserName;
	}

	/**
	 * Sets the stun user name.
	 * 
	 * @param stunUserName
	 *            the new stun user name
	 */
	public void setStunUserName(String stunUserName) {
		this.stunUserName = stunUserName;
	}

	/**
	 * Gets the stun password.
	 * 
	 * @return the stun password
	 */
	public String getStunPassword() {
		return stunPassword;
	}

	/**
	 * Sets the stun password.
	 * 
	 * @param stunPassword
	 *            the new stun password
	 */
	public void setStunPassword(String stunPassword) {
		// Stored as given in the object, like the SIP password.
		this.stunPassword = stunPassword;
	}

	/**
	 * Checks if is sms enabled.
	 * 
	 * @return true, if is sms enabled
	 */
	public boolean isSmsEnabled() {
		return smsEnabled;
	}

	/**
	 * Sets the sms enabled.
	 * 
	 * @param smsEnabled
	 *            the new sms enabled
	 */
	public void setSmsEnabled(boolean smsEnabled) {
		// Defaults to false and is stored as given.
		this.smsEnabled = smsEnabled;
	}

	/**
	 * Checks if is rcs enabled.
	 * 
	 * @return true, if is rcs enabled
	 */
	public boolean isRcsEnabled() {
		return rcsEnabled;
	}

	/**
	 * Sets the rcs enabled.
	 * 
	 * @param rcsEnabled
	 *            the new rcs enabled
	 */
	public void setRcsEnabled(boolean rcsEnabled) {
		// Defaults to false and is stored as given.
		this.rcsEnabled = rcsEnabled;
	}

	/**
	 * Gets the it terminal id.
	 * 
	 * @return the it terminal id
	 */
	public String getItTerminalId() {
		return itTerminalId;
	}

	/**
	 * Sets the it terminal id.
	 * 
	 * @param itTerminalId
	 *            the new it terminal id
	 */
	public void setItTerminalId(String itTerminalId) {
		// Stored as given. It is not matched against the ids in the terminals list.
		this.itTerminalId = itTerminalId;
	}

	/**
	 * Checks if is pbx enabled.
	 * 
	 * @return true, if is pbx enabled
	 */
	public boolean isPbxEnabled() {
		return pbxEnabled;
	}

	/**
	 * Sets the pbx enabled.
	 * 
	 * @param pbxEnabled
	 *            the new pbx enabled
	 */
	public void setPbxEnabled(boolean pbxEnabled) {
		// Defaults to false and is stored as given.
		this.pbxEnabled = pbxEnabled;
	}

	/**
	 * Gets the termianal dn.
	 * 
	 * @return the termianal dn
	 */
	public String getTermianalDn() {
		return termianalDn;
	}

	/**
	 * Sets the termianal dn.
	 * 
	 * @param termianalDn
	 *            the new termianal dn
	 */
	public void setTermianalDn(String termianalDn) {
		// The stored value is independent of the terminals list. Changing one does not update the
		// other.
		this.termianalDn = termianalDn;
	}

	/**
	 * Gets the uicc pickup.
	 * 
	 * @return the uicc pickup
	 */
	public String getUiccPickup() {
		return uiccPickup;
	}

	/**
	 * Sets the uicc pickup.
	 * 
	 * @param uiccPickup
	 *            the new uicc pickup
	 */
	public void setUiccPickup(String uiccPickup) {
		// Starts as an empty string and is stored as given.
		this.uiccPickup = uiccPickup;
	}

	/**
	 * Gets the uicc transfer.
	 * 
	 * @return the uicc transfer
	 */
	public String getUiccTransfer() {
		return uiccTransfer;
	}

	/**
	 * Sets the uicc transfer.
	 * 
	 * @param uiccTransfer
	 *            the new uicc transfer
	 */
	public void setUiccTransfer(String uiccTransfer) {
		// Starts as an empty string and is stored as given.
		this.uiccTransfer = uiccTransfer;
	}

	/**
	 * Gets the account type.
	 * 
	 * @return the accountType
	 */
	public String getAccountType() {
		return accountType;
	}

	/**
	 * Sets the account type.
	 * 
	 * @param accountType
	 *            the accountType to set
	 */
	public void setAccountType(String accountType) {
		// Starts as an empty string. Any string is accepted.
		this.accountType = accountType;
	}

	/**
	 * Checks if is PCMA enabled.
	 * 
	 * @return true, if is PCMA enabled
	 */
	public boolean isPCMAEnabled() {
		return PCMAEnabled;
	}

	/**
	 * Sets the PCMA enabled.
	 * 
	 * @param pCMAEnabled
	 *            the new PCMA enabled
	 */
	public void setPCMAEnabled(boolean pCMAEnabled) {
		// The audio codec flags all default to false and are independent of one another. Enabling
		// one never disables another.
		PCMAEnabled = pCMAEnabled;
	}

	/**
	 * Checks if is PCMU enabled.
	 * 
	 * @return true, if is PCMU enabled
	 */
	public boolean isPCMUEnabled() {
		return PCMUEnabled;
	}

	/**
	 * Sets the PCMU enabled.
	 * 
	 * @param pCMUEnabled
	 *            the new PCMU enabled
	 */
	public void setPCMUEnabled(boolean pCMUEnabled) {
		PCMUEnabled = pCMUEnabled;
	}

	/**
	 * Checks if is GSM enabled.
	 * 
	 * @return true, if is GSM enabled
	 */
	public boolean isGSMEnabled() {
		return GSMEnabled;
	}

	/**
	 * Sets the GSM enabled.
	 * 
	 * @param gSMEnabled
	 *            the new GSM enabled
	 */
	public void setGSMEnabled(boolean gSMEnabled) {
		GSMEnabled = gSMEnabled;
	}

	/**
	 * Checks if is OPUS enabled.
	 * 
	 * @return true, if is OPUS enabled
	 */
	public boolean isOPUSEnabled() {
		return OPUSEnabled;
	}

	/**
	 * Sets the OPUS enabled.
	 * 
	 * @param oPUSEnabled
	 *            the new OPUS enabled
	 */
	public void setOPUSEnabled(boolean oPUSEnabled) {
		OPUSEnabled = oPUSEnabled;
	}

	/**
	 * Checks if is G722 enabled.
	 * 
	 * @return true, if is G722 enabled
	 */
	public boolean isG722Enabled() {
		return G722Enabled;
	}

	/**
	 * Sets the G722 enabled.
	 * 
	 * @param g722Enabled
	 *            the new G722 enabled
	 */
	public void setG722Enabled(boolean g722Enabled) {
		G722Enabled = g722Enabled;
	}

	/**
	 * Checks if is G729AB enabled.
	 * 
	 * @return true, if is G729AB enabled
	 */
	public boolean isG729ABEnabled() {
		return G729ABEnabled;
	}

	/**
	 * Sets the G729AB enabled.
	 * 
	 * @param g729abEnabled
	 *            the new G729AB enabled
	 */
	public void setG729ABEnabled(boolean g729abEnabled) {
		G729ABEnabled = g729abEnabled;
	}

	/**
	 * Checks if is AMRNBOA enabled.
	 * 
	 * @return true, if is AMRNBOA enabled
	 */
	public boolean isAMRNBOAEnabled() {
		return AMRNBOAEnabled;
	}

	/**
	 * Sets the AMRNBOA enabled.
	 * 
	 * @param aMRNBOAEnabled
	 *            the new AMRNBOA enabled
	 */
	public void setAMRNBOAEnabled(boolean aMRNBOAEnabled) {
		AMRNBOAEnabled = aMRNBOAEnabled;
	}

	/**
	 * Checks if is AMRNBBE enabled.
	 * 
	 * @return true, if is AMRNBBE enabled
	 */
	public boolean isAMRNBBEEnabled() {
		return AMRNBBEEnabled;
	}

	/**
	 * Sets the AMRNBBE enabled.
	 * 
	 * @param aMRNBBEEnabled
	 *            the new AMRNBBE enabled
	 */
	public void setAMRNBBEEnabled(boolean aMRNBBEEnabled) {
		AMRNBBEEnabled = aMRNBBEEnabled;
	}

	/**
	 * Checks if is SPEEXNB enabled.
	 * 
	 * @return true, if is SPEEXNB enabled
	 */
	public boolean isSPEEXNBEnabled() {
		return SPEEXNBEnabled;
	}

	/**
	 * Sets the SPEEXNB enabled.
	 * 
	 * @param sPEEXNBEnabled
	 *            the new SPEEXNB enabled
	 */
	public void setSPEEXNBEnabled(boolean sPEEXNBEnabled) {
		SPEEXNBEnabled = sPEEXNBEnabled;
	}

	/**
	 * Checks if is SPEEXWB enabled.
	 * 
	 * @return true, if is SPEEXWB enabled
	 */
	public boolean isSPEEXWBEnabled() {
		return SPEEXWBEnabled;
	}

	/**
	 * Sets the SPEEXWB enabled.
	 * 
	 * @param sPEEXWBEnabled
	 *            the new SPEEXWB enabled
	 */
	public void setSPEEXWBEnabled(boolean sPEEXWBEnabled) {
		SPEEXWBEnabled = sPEEXWBEnabled;
	}

	/**
	 * Checks if is SPEEXUWB enabled.
	 * 
	 * @return true, if is SPEEXUWB enabled
	 */
	public boolean isSPEEXUWBEnabled() {
		return SPEEXUWBEnabled;
	}

	/**
	 * Sets the SPEEXUWB enabled.
	 * 
	 * @param sPEEXUWBEnabled
	 *            the new SPEEXUWB enabled
	 */
	public void setSPEEXUWBEnabled(boolean sPEEXUWBEnabled) {
		SPEEXUWBEnabled = sPEEXUWBEnabled;
	}

	/**
	 * Checks if is ILBC enabled.
	 * 
	 * @return true, if is ILBC enabled
	 */
	public boolean isILBCEnabled() {
		return ILBCEnabled;
	}

	/**
	 * Sets the ILBC enabled.
	 * 
	 * @param iLBCEnabled
	 *            the new ILBC enabled
	 */
	public void setILBCEnabled(boolean iLBCEnabled) {
		ILBCEnabled = iLBCEnabled;
	}

	/**
	 * Checks if is H264BP enabled.
	 * 
	 * @return true, if is H264BP enabled
	 */
	public boolean isH264BPEnabled() {
		return H264BPEnabled;
	}

	/**
	 * Sets the H264BP enabled.
	 * 
	 * @param h264bpEnabled
	 *            the new H264BP enabled
	 */
	public void setH264BPEnabled(boolean h264bpEnabled) {
		// The video codec flags are independent of videoCodecsEnabled. Setting one does not change
		// the others or the master flag.
		H264BPEnabled = h264bpEnabled;
	}

	/**
	 * Checks if is H264MP enabled.
	 * 
	 * @return true, if is H264MP enabled
	 */
	public boolean isH264MPEnabled() {
		return H264MPEnabled;
	}

	/**
	 * Sets the H264MP enabled.
	 * 
	 * @param h264mpEnabled
	 *            the new H264MP enabled
	 */
	public void setH264MPEnabled(boolean h264mpEnabled) {
		H264MPEnabled = h264mpEnabled;
	}

	/**
	 * Checks if is H263P enabled.
	 * 
	 * @return true, if is H263P enabled
	 */
	public boolean isH263PEnabled() {
		return H263PEnabled;
	}

	/**
	 * Sets the H263P enabled.
	 * 
	 * @param h263pEnabled
	 *            the new H263P enabled
	 */
	public void setH263PEnabled(boolean h263pEnabled) {
		H263PEnabled = h263pEnabled;
	}

	/**
	 * Checks if is H263 enabled.
	 * 
	 * @return true, if is H263 enabled
	 */
	public boolean isH263Enabled() {
		return H263Enabled;
	}

	/**
	 * Sets the H263 enabled.
	 * 
	 * @param h263Enabled
	 *            the new H263 enabled
	 */
	public void setH263Enabled(boolean h263Enabled) {
		H263Enabled = h263Enabled;
	}

	/**
	 * Checks if is VP8 enabled.
	 * 
	 * @return true, if is VP8 enabled
	 */
	public boolean isVP8Enabled() {
		return VP8Enabled;
	}

	/**
	 * Sets the VP8 enabled.
	 * 
	 * @param vP8Enabled
	 *            the new VP8 enabled
	 */
	public void setVP8Enabled(boolean vP8Enabled) {
		VP8Enabled = vP8Enabled;
	}

	/**
	 * Checks if is MP4VES enabled.
	 * 
	 * @return true, if is MP4VES enabled
	 */
	public boolean isMP4VESEnabled() {
		return MP4VESEnabled;
	}

	/**
	 * Sets the MP4VES enabled.
	 * 
	 * @param mP4VESEnabled
	 *            the new MP4VES enabled
	 */
	public void setMP4VESEnabled(boolean mP4VESEnabled) {
		MP4VESEnabled = mP4VESEnabled;
	}

	/**
	 * Checks if is THEORA enabled.
	 * 
	 * @return true, if is THEORA enabled
	 */
	public boolean isTHEORAEnabled() {
		return THEORAEnabled;
	}

	/**
	 * Sets the THEORA enabled.
	 * 
	 * @param tHEORAEnabled
	 *            the new THEORA enabled
	 */
	public void setTHEORAEnabled(boolean tHEORAEnabled) {
		THEORAEnabled = tHEORAEnabled;
	}

	/**
	 * Checks if is account ready.
	 * 
	 * @return true, if is account ready
	 */
	public boolean isAccountReady() {
		return isAccountReady;
	}

	/**
	 * Sets the account ready.
	 * 
	 * @param isAccountReady
	 *            the new account ready
	 */
	public void setAccountReady(boolean isAccountReady) {
		// Defaults to false. Nothing in this class sets it from the other fields.
		this.isAccountReady = isAccountReady;
	}

	/**
	 * Checks if is account registered.
	 * 
	 * @return true, if is account registered
	 */
	public boolean isAccountRegistered() {
		return isAccountRegistered;
	}

	/**
	 * Sets the account registered.
	 * 
	 * @param isAccountRegistered
	 *            the new account registered
	 */
	public void setAccountRegistered(boolean isAccountRegistered) {
		// Defaults to false and is independent of isAccountReady. This class does not force the
		// two to agree.
		this.isAccountRegistered = isAccountRegistered;
	}

	/**
	 * Checks if is Do Not Disturb enabled.
	 * 
	 * @return true, if is Do Not Disturb enabled
	 */
	public boolean isDnd() {
		return dnd;
	}

	/**
	 * Sets the Do Not Disturb enabled.
	 * 
	 * @param dnd
	 *            the new Do Not Disturb state
	 */
	public void setDnd(boolean dnd) {
		// Defaults to false. Stored as given.
		this.dnd = dnd;
	}

	/**
	 * Gets the terminals.
	 * 
	 * @return the terminals
	 */
	public List<Terminal> getTerminals() {
		// The list is created lazily on first access, so this getter never returns null even for a
		// fresh Account.
		if (terminals == null) {
			terminals = new ArrayList<Terminal>();
		}
		// This returns the live internal list, not a copy. Callers that add or remove items change
		// the account directly.
		return terminals;
	}

	/**
	 * Adds copies of the given terminals to the terminals.
	 * 
	 * @param terminals
	 *            the terminals to copy
	 */
	public void setTerminals(List<Terminal> terminals) {
		// Unlike a plain setter, this appends to the current list and never clears it. Calling it
		// twice with the same two terminals leaves four entries, because duplicates are not
		// filtered. To replace the list, clear getTerminals() first.
		List<Terminal> tTerminals = getTerminals();

		// A null argument throws NullPointerException here, after the lazy list has already been
		// created. An empty argument leaves the current list unchanged.
		for (Terminal terminal : terminals) {
			// Each entry is rebuilt from its DN, id and label, so later changes to the caller's
			// Terminal objects do not reach this account. Any other Terminal state is not carried
			// over.
			Terminal newTerminal = new Terminal();
			newTerminal.setTerminalDn(terminal.getTerminalDn());
			newTerminal.setTerminalId(terminal.getTerminalId());
			newTerminal.setTerminalLabel(terminal.getTerminalLabel());
			// The copies go into the account's own list, so the caller's list is never modified.
			tTerminals.add(newTerminal);
		}
	}

	/**
	 * @return the videoCodecsEnabled
	 */
	public boolean isVideoCodecsEnabled() {
		return videoCodecsEnabled;
	}

	/**
	 * @param videoCodecsEnabled
	 *            the videoCodecsEnabled to set
	 */
	public void setVideoCodecsEnabled(boolean videoCodecsEnabled) {
		// Unlike the individual codec flags, which all default to false, this one defaults to
		// true.
		this.videoCodecsEnabled = videoCodecsEnabled;
	}

	/**
	 * Gets the preferences tag.
	 * 
	 * @param number
	 *            the number
	 * @return the preferences tag
	 */
	public static String getPreferencesTag(int number) {
		// The tag is the fixed prefix followed by the decimal number with no separator. For
		// example, 3 gives "account_preferences3" and -1 gives "account_preferences-1". Account 1
		// and account 12 therefore produce distinct tags only because the whole number is
		// appended.
		return "account_preferences" + Integer.toString(number);
	}

	/**
	 * Gets the app version.
	 * 
	 * @return the app version
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Sets the app version.
	 * 
	 * @param appVersion
	 *            the new app version
	 */
	public void setAppVersion(String appVersion) {
		// Starts as an empty string. No version format is checked.
		this.appVersion = appVersion;
	}

	/**
	 * Checks if is app upgrade mandatory.
	 * 
	 * @return true, if is app upgrade mandatory
	 */
	public boolean isAppUpgradeMandatory() {
		return appUpgradeMandatory;
	}

	/**
	 * Sets the app upgrade mandatory.
	 * 
	 * @param appUpgradeMandatory
	 *            the new app upgrade mandatory
	 */
	public void setAppUpgradeMandatory(boolean appUpgradeMandatory) {
		// Defaults to false and is stored as given.
		this.appUpgradeMandatory = appUpgradeMandatory;
	}

	public boolean isTsmTunelEnabled() {
		return tsmTunelEnabled;
	}

	public void setTsmTunelEnabled(boolean tsmTunelEnabled) {
		// Defaults to false. The other tsm tunnel fields keep their values whether this is on or
		// off.
		this.tsmTunelEnabled = tsmTunelEnabled;
	}

	/**
	 * The port is stored as given, with no range check. The default stays 80 until this is called.
	 */
	public void setTsmTunelPort(int tsmTunelPort) {
		this.tsmTunelPort = tsmTunelPort;
	}

	public int getTsmTunelPort() {
		return tsmTunelPort;
	}

	public void setTsmTunelIp(String tsmTunelIp) {
		// Starts as an empty string and is stored as given.
		this.tsmTunelIp = tsmTunelIp;
	}

	/**
	 * Gets the tunel IP address.
	 * 
	 * @return the tunel IP address
	 */
	public String getTsmTunelIp() {
		return tsmTunelIp;
	}

	/**
	 * Any int is accepted. The default redundancy level is 0.
	 */
	public void setTsmTunelRedundancy(int tsmTunelRedundancy) {
		this.tsmTunelRedundancy = tsmTunelRedundancy;
	}

	/**
	 * Gets the tunnel redundancy level.
	 * 
	 * @return the tunnel redundancy level
	 */
	public int getTsmTunelRedundancy() {
		return tsmTunelRedundancy;
	}

	public void setTsmTunelTransportType(String tsmTunelTransportType) {
		// Starts as an empty string. No particular set of values is enforced.
		this.tsmTunelTransportType = tsmTunelTransportType;
	}

	/**
	 * Gets the transport type.
	 * 
	 * @return the transport type
	 */
	public String getTsmTunelTransportType() {
		return tsmTunelTransportType;
	}

	public String getTsmTunelServerIp() {
		return tsmTunelServerIp;
	}

	public void setTsmTunelServerIp(String tsmTunelServerIp) {
		// Starts as an empty string and is stored as given.
		this.tsmTunelServerIp = tsmTunelServerIp;
	}

	public String getTsmTunelIpBackup() {
		return tsmTunelIpBackup;
	}

	/**
	 * Starts as an empty string like the primary tunnel IP. The value is not checked against
	 * tsmTunelIp.
	 */
	public void setTsmTunelIpBackup(String tsmTunelIpBackup) {
		this.tsmTunelIpBackup = tsmTunelIpBackup;
	}

	/**
	 * Checks if is registration without tunnel enabled.
	 * 
	 * @return true, if registration without tunnel is enabled.
	 */
	public boolean isRegistrationWithoutTunel() {
		return registrationWithoutTunel;
	}

	/**
	 * Sets the registration without tunnel.
	 * 
	 * @param registrationWithoutTunel
	 *            the new registration without tunnel.
	 */
	public void setRegistrationWithoutTunel(boolean registrationWithoutTunel) {
		// Defaults to false, so registration without the tunnel is off until this is set.
		this.registrationWithoutTunel = registrationWithoutTunel;
	}

	public boolean isVpnTunelEnabled() {
		return vpnTunelEnabled;
	}

	public void setVpnTunelEnabled(boolean vpnTunelEnabled) {
		this.vpnTunelEnabled = vpnTunelEnabled;
	}

	public String getVpnTunelUrl() {
		return vpnTunelUrl;
	}

	/**
	 * The value is stored as given, with no check. Null replaces the empty default.
	 */
	public void setVpnTunelUrl(String vpnUrl) {
		vpnTunelUrl = vpnUrl;
	}
}
