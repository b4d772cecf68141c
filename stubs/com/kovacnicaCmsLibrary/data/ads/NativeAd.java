/*
 * Stand-in for the ad/CMS service's native ad: the texts and image addresses of one ad. The
 * stand-in service never serves one; only code that builds one itself has any.
 */
package com.kovacnicaCmsLibrary.data.ads;

import android.app.Activity;
import android.view.View;

public class NativeAd {
    private final String title;
    private final String buttonText;
    private final String imageUrl;
    private final String iconUrl;

    public NativeAd(String title, String buttonText, String imageUrl, String iconUrl) {
        this.title = title;
        this.buttonText = buttonText;
        this.imageUrl = imageUrl;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** The real service tracks clicks on the view; there is no service to report them to. */
    public void registerView(Activity activity, View view) {
    }

    /** The network's attribution mark: none without a network. */
    public View getAttributionView(Activity activity) {
        return null;
    }
}
