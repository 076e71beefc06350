// Stand-in for the SIP/IMS stack library (its configuration keys), written from the app's callers.
package org.fenvavia.ngn.utils;

public class NgnConfigurationEntry {
    public static final String ADVERTISEMENT_URL = "ADVERTISEMENT_URL";
    public static final String APP_UPGRADE_URL = "APP_UPGRADE_URL";
    public static final String AVATAR_URL = "AVATAR_URL";
    public static final String GENERAL_AEC = "GENERAL_AEC";
    public static final String GENERAL_AUDIO_PLAY_LEVEL = "GENERAL_AUDIO_PLAY_LEVEL";
    public static final String GENERAL_ECHO_TAIL = "GENERAL_ECHO_TAIL";
    public static final String GENERAL_FULL_SCREEN_VIDEO = "GENERAL_FULL_SCREEN_VIDEO";
    public static final String GENERAL_USE_ECHO_TAIL_ADAPTIVE = "GENERAL_USE_ECHO_TAIL_ADAPTIVE";
    public static final String HD_MODE_ENABLED = "HD_MODE_ENABLED";
    public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
    public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
    public static final String NETWORK_REALM = "NETWORK_REALM";
    public static final String NETWORK_REGISTRATION_TIMEOUT = "NETWORK_REGISTRATION_TIMEOUT";
    public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
    public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
    public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI";
    public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE";
    public static final String QOS_USE_ZERO_VIDEO_ARTIFACTS = "QOS_USE_ZERO_VIDEO_ARTIFACTS";
    public static final String TSM_IP = "TSM_IP";
    public static final String TSM_PORT = "TSM_PORT";
    public static final String TSM_REDU = "TSM_REDU";
    public static final String TSM_TYPE = "TSM_TYPE";
}
