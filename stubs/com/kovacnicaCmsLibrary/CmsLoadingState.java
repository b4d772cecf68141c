/*
 * Stand-in for the ad/CMS service's loading state. With no CMS there is nothing to hold back while
 * the app's loading screen shows.
 */
package com.kovacnicaCmsLibrary;

public class CmsLoadingState {
    public static void onLoadingStarted() {
    }

    public static void onLoadingFinished() {
    }
}
