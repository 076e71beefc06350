// Stand-in for the SIP/IMS stack library (its account keys), written from the app's callers.
package org.fenvavia.ngn.utils;

public class NgnAccountEntry {
    public static final String ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME";
    public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
    public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
    public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";
    public static final String IT_TERMINAL_ID = "IT_TERMINAL_ID";
    public static final String MEDIA_CODECS = "MEDIA_CODECS";
    public static final String NATT_HACK_AOR = "NATT_HACK_AOR";
    public static final String NATT_HACK_AOR_TIMEOUT = "NATT_HACK_AOR_TIMEOUT";
    public static final String NATT_STUN_DISCO = "NATT_STUN_DISCO";
    public static final String NATT_STUN_PASSWORD = "NATT_STUN_PASSWORD";
    public static final String NATT_STUN_PORT = "NATT_STUN_PORT";
    public static final String NATT_STUN_SERVER = "NATT_STUN_SERVER";
    public static final String NATT_STUN_USERNAME = "NATT_STUN_USERNAME";
    public static final String NATT_USE_ICE = "NATT_USE_ICE";
    public static final String NATT_USE_STUN_FOR_ICE = "NATT_USE_STUN_FOR_ICE";
    public static final String NATT_USE_STUN_FOR_SIP = "NATT_USE_STUN_FOR_SIP";
    public static final String NATT_USE_TURN_FOR_ICE = "NATT_USE_TURN_FOR_ICE";
    public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
    public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
    public static final String NETWORK_REALM = "NETWORK_REALM";
    public static final String NETWORK_REGISTRATION_TIMEOUT = "NETWORK_REGISTRATION_TIMEOUT";
    public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
    public static final String NETWORK_USE_EARLY_IMS = "NETWORK_USE_EARLY_IMS";
    public static final String PBX_ENABLED = "PBX_ENABLED";
    public static final String RCS_ENABLED = "RCS_ENABLED";
    public static final String SMS_ENABLED = "SMS_ENABLED";
    public static final String TERMINAL_DN_SET = "TERMINAL_DN_SET";
    public static final String UICC_PICKUP = "UICC_PICKUP";
    public static final String UICC_TRANSFER = "UICC_TRANSFER";
}
