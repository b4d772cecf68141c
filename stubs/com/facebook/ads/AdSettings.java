/*
 * Stand-in for the ad SDK's AdSettings (the SDK is not served). No ads are requested, so test
 * devices are not recorded anywhere.
 */
package com.facebook.ads;

public class AdSettings {
    /**
     * Ignores the hash, unlike the SDK, which records it.
     */
    public static void addTestDevice(String deviceHash) {
    }
}
