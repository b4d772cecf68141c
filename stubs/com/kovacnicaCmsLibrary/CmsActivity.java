/*
 * Stand-in for the ad/CMS service's activity base class. No CMS ever answers: once after each
 * activity is created it reports that the banner failed, then that the CMS failed, and its request
 * for native ads finds none. Nothing here shows an ad or grants a reward.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class CmsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String name = getClass().getSimpleName();
        // Posted, so the subclass has finished its own onCreate before hearing back.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onBannerFailed(name);
                onCmsFailed(name);
                loadNativeAds(name);
            }
        });
    }

    public void onCmsReady(String activity) {
    }

    public void onCmsFailed(String activity) {
    }

    public void onAdClosed(String activity) {
    }

    public void onRewardGranted(String activity) {
    }

    public void onBannerLoaded(String activity) {
    }

    public void onBannerFailed(String activity) {
    }

    public void loadNativeAds(String activity) {
    }
}
