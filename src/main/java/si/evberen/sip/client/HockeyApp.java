/*
 * Sends analytics events through MetricsManager.trackEvent, each built as a string map with the
 * app name and SIP user name. Most events also carry the network type. All state is static and
 * unsynchronized, so setAppName and setUserSipName must run first, or empty strings are sent. The
 * network type is looked up once and cached until setNetworkType replaces it.
 */
package si.evberen.sip.client;

import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.metrics.MetricsManager;

import org.fenvavia.ngn.NgnApplication;

public class HockeyApp {

    /**
     * Event names for the fixed events; they are public and non-final, so any caller can change
     * them. sendSuccessMsg and sendFailureMsg take their event name from the caller instead.
     */
    public static String registerLabel = "registration";
    public static String unregisterLabel = "unregistration";
    public static String screenLabel = "show screen";
    public static String newCallLabel = "new call";
    public static String msgErrorLabel = "message error";
    public static String setForwardLabel = "set forwarding";
    public static String forwardStatusLabel = "forwarding status";

    /**
     * Stays true until the first sendRegistrationEvent in the process, which reports it and then
     * clears it.
     */
    private static boolean initialLogin = true;

    private static String appName = "";
    private static String networkType = "";
    private static String sipUserName = "";

    public static void setAppName(String applicationName) {
        appName = applicationName;
    }

    public static void setUserSipName(String username) {
        sipUserName = username;
    }

    /**
     * An empty string means the type has not been looked up yet. The first call asks the
     * connectivity manager for the active network and caches "No internet" or the type name, for
     * example "WIFI". Calling setNetworkType("") forces a fresh lookup on the next call.
     */
    public static String getNetworkType() {
        if (networkType.equals("")) {
            NetworkInfo info = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
            if (info == null) {
                networkType = "No internet";
            } else {
                networkType = info.getTypeName();
            }
        }
        return networkType;
    }

    public static void setNetworkType(String type) {
        networkType = type;
    }

    /**
     * is_initial is "true" only for the first registration event since the class loaded; every
     * later call sends "false".
     */
    public static void sendRegistrationEvent(String tunnel) {
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("app_name", appName);
        String is_initial = initialLogin ? "true" : "false";
        eventData.put("is_initial", is_initial);
        eventData.put("network_type", getNetworkType());
        eventData.put("tunnel", tunnel);
        eventData.put("username", sipUserName);
        MetricsManager.trackEvent(registerLabel, eventData);
        if (initialLogin) {
            initialLogin = false;
        }
    }

    public static void sendUnregisterEvent() {
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("app_name", appName);
        eventData.put("network_type", getNetworkType());
        eventData.put("username", sipUserName);
        MetricsManager.trackEvent(unregisterLabel, eventData);
    }

    /**
     * Reports an OK response under the caller-given event name, without a network type.
     */
    public static void sendSuccessMsg(String type) {
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("app_name", appName);
        eventData.put("response_type", "OK");
        eventData.put("username", sipUserName);
        MetricsManager.trackEvent(type, eventData);
    }

    /**
     * Same event name scheme as sendSuccessMsg, with response "Failed" plus the SIP and status
     * strings as given.
     */
    public static void sendFailureMsg(String type, String sip, String status) {
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("app_name", appName);
        eventData.put("response_type", "Failed");
        eventData.put("sip", sip);
        eventData.put("status", status);
        eventData.put("username", sipUserName);
        MetricsManager.trackEvent(type, eventData);
    }

    public static void sendShowScreen(String screen_name) {
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("app_name", appName);
        eventData.put("screen_name", screen_name);
        eventData.put("network_type", getNetworkType());
        eventData.put("username", sipUserName);
        MetricsManager.trackEvent(screenLabel, eventData);
    }

    public static void sendNewCall(String call_id, String media) {
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("app_name", appName);
        eventData.put("network_type", getNetworkType());
        eventData.put("call_id", call_id);
        eventData.put("media_type", media);
        eventData.put("username", sipUserName);
        MetricsManager.trackEvent(newCallLabel, eventData);
    }

    public static void sendMessageFailure(String error_code, String error_status) {
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("app_name", appName);
        eventData.put("network_type", getNetworkType());
        eventData.put("error_code", error_code);
        eventData.put("error_status", error_status);
        eventData.put("username", sipUserName);
        MetricsManager.trackEvent(msgErrorLabel, eventData);
    }

    public static void sendSetForwarding(String type, String status) {
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("app_name", appName);
        eventData.put("network_type", getNetworkType());
        eventData.put("forwarding_type", type);
        eventData.put("forwarding_status", status);
        eventData.put("username", sipUserName);
        MetricsManager.trackEvent(setForwardLabel, eventData);
    }

    /**
     * Unlike sendSetForwarding, this event omits network_type.
     */
    public static void sendForwardingStatus(String type, String status) {
        Map<String, String> eventData = new HashMap<String, String>();
        eventData.put("app_name", appName);
        eventData.put("forwarding_type", type);
        eventData.put("forwarding_status", status);
        eventData.put("username", sipUserName);
        MetricsManager.trackEvent(forwardStatusLabel, eventData);
    }
}
