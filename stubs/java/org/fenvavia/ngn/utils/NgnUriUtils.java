// Stand-in for the SIP/IMS stack library (its utilities), written from the app's callers.
package org.fenvavia.ngn.utils;

import org.fenvavia.ngn.NgnEngine;

public class NgnUriUtils {
    // A number becomes sip:<number>@<configured realm>, with '#' escaped; a URI is kept as it is.
    public static String makeValidSipUri(String uri) {
        if (uri != null && (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:"))) {
            return uri;
        }
        if (uri != null && uri.contains("@")) {
            return "sip:" + uri;
        }
        final String realm = NgnEngine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.NETWORK_REALM, "");
        return "sip:" + String.valueOf(uri).replace("#", "%23") + "@" + realm.replaceFirst("^sips?:", "");
    }

    // The user part: sip:2000@host gives 2000.
    public static String getDisplayName(String uri) {
        if (uri == null) {
            return null;
        }
        final String user = uri.substring(uri.indexOf(':') + 1);
        final int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    public static String getValidPhoneNumber(String uri) {
        final String user = getDisplayName(uri);
        if (user == null) {
            return null;
        }
        final String number = user.replace("%23", "#");
        return number.matches("\\+?[0-9*#]+") ? number : null;
    }
}
