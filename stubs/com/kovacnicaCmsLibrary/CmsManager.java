/*
 * Stand-in for the ad/CMS service's manager. It serves nothing: no interstitial, start or exit ad,
 * no rewarded video, no banner and no native ads.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.data.ads.NativeAd;

import java.util.ArrayList;

public class CmsManager {

    public static void init(boolean cmsFromServer, boolean crossPromotion) {
    }

    public static void showAd(Activity activity, String placement) {
    }

    /** Returns whether an ad (or rewarded video) was shown for the placement: never. */
    public static boolean showAdIfAvailable(Context context, String placement) {
        return false;
    }

    public static void showInterstitial(Activity activity, String placement) {
    }

    public static ViewGroup getBanner(Activity activity, String bannerId) {
        return null;
    }

    public static ArrayList<NativeAd> getNativeAds(Activity activity, String nativeId) {
        return new ArrayList<NativeAd>();
    }
}
