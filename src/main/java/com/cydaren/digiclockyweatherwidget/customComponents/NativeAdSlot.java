package com.cydaren.digiclockyweatherwidget.customComponents;

import com.kovacnicaCmsLibrary.data.ads.NativeAd;

/**
 * A settings page with room for native ads. MainActivity.loadNativeAds offers each page ads until
 * it has no room left.
 */
public interface NativeAdSlot {
    /**
     * False once the page has no free slot left.
     */
    boolean canAddNativeAd();

    /**
     * Offer an ad only while canAddNativeAd is true.
     */
    void addNativeAd(NativeAd nativeAd);
}
