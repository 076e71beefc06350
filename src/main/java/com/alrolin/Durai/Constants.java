/*
 * Holds two public, mutable static values that any class can read or reassign.
 */
package com.alrolin.Durai;

public class Constants {
    /**
     * Starts false until some caller assigns it.
     */
    public static boolean isVPNConnected = false;
    public static String VPN_PROFILE_NAME = "Custom Profile Name";
}
