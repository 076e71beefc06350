// Stand-in for the SIP/IMS stack library (its utilities), written from the app's callers.
package org.fenvavia.ngn.utils;

public class NgnStringUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
