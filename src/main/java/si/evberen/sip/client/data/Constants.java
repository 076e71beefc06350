/*
 * Collects the app's shared compile-time constants in one class: integer codes for call,
 * file-transfer, chat, USSD and screen-action kinds, request codes, notification IDs, string keys,
 * and the XML tag names used in remote call control, do-not-disturb and forwarding messages. Java
 * inlines static final primitives and string literals into every class that uses them, so changing
 * a value here also requires recompiling those callers. Several groups reuse the same numbers, so
 * a bare value only has meaning together with the group it was taken from.
 */
package si.evberen.sip.client.data;

public class Constants {

    //callTypes
    public static final int NONE = 0;
    /**
     * Call types run from 0 to 3, with NONE as zero, so an int field that was never assigned reads
     * as NONE.
     */
    public static final int NEW_INCOMING_CALL = 1;
    public static final int NEW_OUTGOING_CALL = 2;
    public static final int EXISTING_CALL = 3;

    // File transfer types
    public static final int NEW_INCOMING_FILE_TRANSFER = 1;
    /**
     * File-transfer codes reuse 1, 2 and 3 from the call types above, so a stored 1 means an
     * incoming call or an incoming file transfer only according to which key or field it was read
     * from.
     */
    public static final int NEW_OUTGOING_FILE_TRANSFER = 2;
    public static final int EXISTING_FILE_TRANSFER = 3;

    //chatType
    public static final int INSTANT_MESSAGE = 2;
    /**
     * Chat type codes continue from INSTANT_MESSAGE, which is 2, so no chat type uses 0 or 1.
     */
    public static final int MSRP_CHAT = 3;
    public static final int MSRP_FILE_TRANSFER = 4;

    public final static String STRING_RESOURCE = "stringResourceId";

    public static final String IS_LOCALE_CHANGE = "isLocaleChange";

    public static final String NUMBER_ONE = "isOneNumber";
    public static final String NUMBER_VIEW_ID = "editTextViewId";
    public static final int SHOW_NAME = 5;

    /**
     * Request codes are distinct consecutive values from 100 to 105, and they stay clear of the
     * ACTION_ codes, which start at 1000.
     */
    public static final int CALL_FROM_HISTORY_REQUEST = 100;
    public static final int PICK_CREDENTIALS_REQUEST = 101;
    public static final int FROM_MESSAGES_REQUEST = 102;
    public static final int GET_LIST_OF_NUMBERS_REQUEST = 103;
    public static final int GET_LIST_OF_REMOVE_NUMBERS_REQUEST = 104;
    public static final int GET_ONE_NUMBER_REQUEST = 105;
    public static final String NUMBERS_REMOVE = "isRemovingNumbers";
    public static final String NUMBERS_SEND = "incNumbers";
    public static final String NUMBERS_TYPE = "numberType";
    public static final int MOBILE_NUMBERS = 2;
    public static final int WORK_NUMBERS = 1;

    public static final int PUBLIC_IP_MAX_RETRY = 3;

    /**
     * Kept as a String, like the ring count in ForwardingData and FeatureCodesSettings, so it can
     * be used wherever those string values are expected without any conversion.
     */
    public static final String RING_COUNT_DEFAULT_NUMBER = "1";

    //LDAP search option types
    public static final int LDAP_SEARCH_TYPE_FAIL = 0;
    /**
     * Zero is the failure value, so an int that was never assigned reads as LDAP_SEARCH_TYPE_FAIL.
     */
    public static final int LDAP_SEARCH_TYPE_LDAP = 1;
    public static final int LDAP_SEARCH_TYPE_DB = 2;

    //XCAP constants
    public static final String CFU_ID = "cfu_switch";
    public static final String CFB_ID = "cfb_switch";
    public static final String CFNR_ID = "cfnr_switch";
    public static final int CFNR_TIME_INTERVAL = 6;
    public static final int CFNR_TIME_INTERVAL_COUNT = 10;
    public static final String VCC_ID = "vcc_switch";

    //Call forwarding notification ids
    public static final int NOTIF_CALL_FORWARD_CFU_ID = 19829418;
    /**
     * FeatureCodesSettings passes these IDs to Engine both to show and to cancel each forwarding
     * notification, so the show call and the cancel call for one feature must use the same ID, and
     * each feature needs its own.
     */
    public static final int NOTIF_CALL_FORWARD_CFB_ID = 19829419;
    public static final int NOTIF_CALL_FORWARD_CFNR_ID = 19829420;
    /**
     * Switch id for remote call control, in the same form as the CFU, CFB, CFNR and VCC switch ids
     * above.
     */
    public static final String RCC_ID = "rcc_switch";
    public static final int NOTIF_CALL_FORWARD_RCC_ID = 19829421;
    public static final int NOTIF_MISSEDCALL_ID = 19829417;
    public static final int NOTIF_CONNECTIVITY_ID = 19829422;

    //remote call control related tags and strings
    public static final String REMOTECALL_TAG_START = "RemoteCallControlEvent";
    /**
     * The set request under SET_REMOTECALL_TAG_START uses the same child tag names as this event:
     * device, callingDevice and remoteCallControlStatus.
     */
    public static final String REMOTECALL_TAG_DEVICE = "device";
    public static final String REMOTECALL_TAG_CALLING_DEVICE = "callingDevice";
    public static final String REMOTECALL_TAG_STATUS = "remoteCallControlStatus";

    //set remote call control related tags and strings
    public static final String SET_REMOTECALL_TAG_START = "SetRemoteCallControl";
    public static final String SET_REMOTECALL_TAG_DEVICE = "device";
    public static final String SET_REMOTECALL_TAG_CALLING_DEVICE = "callingDevice";
    public static final String SET_REMOTECALL_TAG_STATUS = "remoteCallControlStatus";

    //do not disturb related tags and strings
    public static final String DONOTDISTURB_TAG_START = "DoNotDisturbEvent";
    public static final String DONOTDISTURB_TAG_DEVICE = "device";
    public static final String DONOTDISTURB_TAG_STATUS = "doNotDisturbOn";

    //forwarding related tags and strings
    public static final String FORWARDING_TAG_START = "ForwardingEvent";
    public static final String FORWARDING_TAG_DEVICE = "device";
    public static final String FORWARDING_TAG_TYPE = "forwardingType";
    public static final String FORWARDING_TAG_RING_COUNT = "ringCount";
    public static final String FORWARDING_TAG_STATUS = "forwardStatus";
    public static final String FORWARDING_TAG_TO = "forwardTo";

    //set forwarding related tags and strings
    public static final String SET_FORWARDING_TAG_START = "SetForwarding";
    /**
     * Events and set requests share device, forwardingType and ringCount. The status and
     * destination tags differ: events use forwardStatus and forwardTo, while set requests use
     * activateForward and forwardDN. For that reason the two groups can't be merged into one.
     */
    public static final String SET_FORWARDING_TAG_DEVICE = "device";
    public static final String SET_FORWARDING_TAG_TYPE = "forwardingType";
    public static final String SET_FORWARDING_TAG_RING_COUNT = "ringCount";
    public static final String SET_FORWARDING_TAG_STATUS = "activateForward";
    public static final String SET_FORWARDING_TAG_TO = "forwardDN";

    //ussd related constants
    public static final int USSD_INACTIVE = 0;
    /**
     * Continues from USSD_INACTIVE, which is 0, so an int that was never assigned reads as
     * inactive; the other states take distinct values from 1 to 6.
     */
    public static final int USSD_CALL_IS_MADE = 1;
    public static final int USSD_CONNECTED = 2;
    public static final int USSD_WAITING_FOR_USSD_MESSAGE = 3;
    public static final int USSD_MESSAGE_RECEIVED = 4;
    public static final int USSD_MESSAGE_DELAY_ERROR = 5;
    public static final int USSD_MESSAGE_SWITCHED_TO_TUNNEL = 6;

    public static final int FIRST = 0;
    public static final int SECOND = 1;

    /**
     * App-level notification IDs; these are all distinct from one another and from the forwarding
     * IDs above.
     */
    public static final int NOTIF_APP_ID = 19820414;
    public static final int NOTIF_AVCALL_ID = 19820412;
    public static final int NOTIF_SMS_ID = 19820413;
    public static final int NOTIF_CONTSHARE_ID = 19820415;
    public static final int NOTIF_CHAT_ID = 19820416;

    /**
     * Action codes run consecutively from 1000 to 1013, so a new action should take the next free
     * value and not reuse one of these.
     */
    public static final int ACTION_NONE = 1000;
    public static final int ACTION_RESTORE_LAST_STATE = 1001;
    public static final int ACTION_SHOW_AVSCREEN = 1002;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 1003;
    public static final int ACTION_SHOW_SMS = 1004;
    public static final int ACTION_SHOW_CHAT_SCREEN = 1005;
    public static final int ACTION_SHOW_MC = 1006;
    public static final int ACTION_SHOW_PHONE = 1007;
    public static final int ACTION_SHOW_CONTACTS = 1008;
    public static final int ACTION_SHOW_OTHER_APPS = 1009;
    public static final int ACTION_SHOW_ABOUT = 1010;
    public static final int ACTION_SHOW_LDAP_CONTACTS = 1011;
    public static final int ACTION_SHOW_SETTINGS = 1012;
    public static final int ACTION_SHOW_HISTORY = 1013;

    public static final String CALL_SESSION_ID = "callSessionId";

    public static final String SESSION_ID = "sessionId";
    public static final String SESSION_TYPE = "sessionType";
    public static final String CALL_TYPE = "callType";
    public static final String CHAT_TYPE = "chatType";
    /**
     * Prefixed with the app's package name, which is the usual Android way to keep a custom action
     * string from colliding with actions from other apps.
     */
    public static final String CUSTOM_INTENT_SMSOK = "si.evberen.sip.client.smsok";

    /**
     * These match the values of Android's Configuration.ORIENTATION_PORTRAIT (1) and
     * ORIENTATION_LANDSCAPE (2).
     */
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;
}
