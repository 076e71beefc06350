/*
 * Sends analytics events for screen views and call actions through HockeyApp's MetricsManager.
 * Each send method builds a fresh map of string properties and passes it, with one of the shared
 * static label strings as the event name. Only the screen event reads the network type that
 * setNetworkType stored, so that value should be set before screens are reported. The labels are
 * public and non-final, so reassigning one renames every later event of that kind.
 */
package org.fenvavia.ngn;

import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.metrics.MetricsManager;

public class HockeyApp {
    public static String screenLabel = "show screen";
    public static String endCallLabel = "end call";
    public static String holdCallLabel = "hold call";
    public static String resumeCallLabel = "resume call";
    public static String transferCallLabel = "transfer call";
    public static String switchMediaInCallLabel = "switch media";
    /**
     * Holds the last value given to setNetworkType, read when each screen event is sent rather
     * than captured earlier.
     */
    private static String networkType = "";
    public static String getNetworkType() {
        return networkType;
    }
    public static void setNetworkType(String network) {
        networkType = network;
    }

    /**
     * The network type is taken at call time, so a screen event reflects the network set most
     * recently before it.
     */
    public static void sendShowScreen(final String screenName) {

        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("screen_name", screenName);
        properties.put("network_type", getNetworkType());
        MetricsManager.trackEvent(screenLabel,
            properties
        );
    }
    /**
     * The four arguments go into the map unchecked under the keys call_id, reason, sip and status;
     * a null argument becomes a null value, which HashMap accepts.
     */
    public static void sendEndCall(final String callId, final String reason, final String sipCode, final String sipStatus) {
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("call_id", callId);
        properties.put("reason", reason);
        properties.put("sip", sipCode);
        properties.put("status", sipStatus);
        MetricsManager.trackEvent(endCallLabel,
            properties
        );
    }
    public static void sendHoldCall(final String callId) {
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("call_id", callId);
        MetricsManager.trackEvent(holdCallLabel,
            properties);
    }
    public static void sendResumeCall(final String callId) {
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("call_id", callId);
        MetricsManager.trackEvent(resumeCallLabel,
            properties);
    }
    public static void sendTransferCall(final String callId) {
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("call_id", callId);
        MetricsManager.trackEvent(transferCallLabel,
            properties);
    }
    /**
     * The media_type key records the media the call switches to, alongside the call id.
     */
    public static void sendSwitchMediaInCall(final String callId, final String newMediaType) {
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put("call_id", callId);
        properties.put("media_type", newMediaType);
        MetricsManager.trackEvent(switchMediaInCallLabel,
            properties);
    }
}
