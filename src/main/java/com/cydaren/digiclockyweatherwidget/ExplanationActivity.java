/*
 * Guides a user who has not placed a widget yet. A ViewPager of explanation pages opens on the
 * page for the device maker, and the title text is shrunk to fit the screen. CmsActivity drives
 * the rest: when the CMS is ready the loading screen goes and a start ad is shown, and the
 * add-widget dialog appears after that ad closes, or at once if the CMS fails. Back shows an exit
 * ad when one is available, and closing that ad finishes the activity.
 */
package com.cydaren.digiclockyweatherwidget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;
import com.cydaren.digiclockyweatherwidget.customComponents.ExplanationPagerAdapter;
import com.cydaren.digiclockyweatherwidget.helpers.LoadingScreen;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;

/**
 * CmsActivity supplies the banner, readiness and ad-closed callbacks overridden below.
 */
public class ExplanationActivity extends CmsActivity {
    ViewPager viewPager;
    ExplanationPagerAdapter pagerAdapter;
    /**
     * Created in onCreate. The CMS callbacks still null-check it before dismissing it.
     */
    LoadingScreen loadingView;

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        // Must come before any findViewById, which would otherwise return null.
        setContentView(R.layout.activity_explanation);

            // Loading screen
        loadingView = new LoadingScreen((RelativeLayout) findViewById(R.id.loadingContainerR));

            // Shrink the title to fit the available space
        setupTitle();

        // ViewPager adapter
        setupPager();

    }

    /**
     * Show the exit ad if there is one, otherwise go back
     */
    @Override
    public void onBackPressed() {
        // showAdIfAvailable returns true when an ad is shown. Back is then deferred, and finishing
        // happens in onAdClosed with the exit key.
        if (!CmsManager.showAdIfAvailable(this,getString(R.string.cms_app_exit)))
        super.onBackPressed();
    }

    /**
     * Pre-calculate correct text size to fit on given screen
     */
    private void setupTitle() {
        TextView titleText = (TextView) findViewById(R.id.title_explanations);
        String text = titleText.getText().toString();
        TextPaint tp = titleText.getPaint();
        // fitTextSize gives a pixel size that fits the text in a square of the shorter screen
        // side. Dividing by density converts it to the scaled unit that setTextSize(float)
        // expects; for example, 48 px at density 2.0 becomes 24.
        float size = ClockRenderer.fitTextSize(text,
                ClockRenderer.minScreenSide, ClockRenderer.minScreenSide, tp);
        size = size / ClockRenderer.displayDensity;
        titleText.setTextSize(size);
    }

    /**
     * Setup ViewPager with explanation pages, starting at the page for this manufacturer
     */
    private void setupPager() {
        // Uses the framework fragment manager, not the support one.
        pagerAdapter = new ExplanationPagerAdapter(getFragmentManager(), this);
        viewPager =  (ViewPager) findViewById(R.id.pagerExp);
        viewPager.setAdapter(pagerAdapter);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip_exp);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.f);
        // Tabs other than the current one are drawn at half opacity.
        pagerTabStrip.setNonPrimaryAlpha(0.5f);


        // These indices must match the page order in ExplanationPagerAdapter: 0 is the default, 1
        // HTC, 2 Sony, 3 Huawei.
        if (Build.MANUFACTURER.equalsIgnoreCase("htc")) {
            // Manufacturer names are compared ignoring case.
            viewPager.setCurrentItem(1);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            viewPager.setCurrentItem(3);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            viewPager.setCurrentItem(2);
        } else {
            // Every other manufacturer starts on the first page.
            viewPager.setCurrentItem(0);
        }
        // Handle the Exit button on the activity
            findViewById(R.id.exit_explanations).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes directly, without the exit ad that back would offer.
                    finish();

                }
            });

    }

    private void showAddWidgetDialog(){
        ComponentName myWidget = new ComponentName(this, DigiClockWeatherWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // The dialog is shown only while no instance of the widget exists.
        if (manager.getAppWidgetIds(myWidget).length < 1) {
            // It cannot be cancelled, so the user must press the button to dismiss it.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.alert_title_notice))
                    .setMessage(getString(R.string.alert_message_add_widget))
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                // Nothing to do here: pressing a dialog button already dismisses
                                // it.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_launcher).show();
        }

    }

    @Override
    public void onBannerLoaded(String activity) {
        ViewGroup cmsView=CmsManager.getBanner(this, getString(R.string.bannerId));
        // getBanner may return null, in which case the banner area is left as it was.
        if(cmsView!=null){
            RelativeLayout bannerReplace=(RelativeLayout)findViewById(R.id.bannerR);
            // Clears any earlier banner so repeated loads do not stack views.
            bannerReplace.removeAllViews();
            bannerReplace.addView(cmsView);
            bannerReplace.setVisibility(RelativeLayout.VISIBLE);

        }


    }

    @Override
    public void onBannerFailed(String activity) {
        // GONE, unlike INVISIBLE, also frees the space the banner took.
        findViewById(R.id.bannerR).setVisibility(ViewGroup.GONE);
    }
    @Override
    public void onCmsReady(String activity){
        super.onCmsReady(activity);
        if(loadingView!=null) loadingView.dismiss();
        // When this ad closes, onAdClosed shows the add-widget dialog.
        CmsManager.showAd(this,getString(R.string.cms_app_start));
    }

    @Override
    public void onCmsFailed(String activity){
        super.onCmsFailed(activity);
        if(loadingView!=null) loadingView.dismiss();
        // No start ad will come, so the dialog is shown right away.
        showAddWidgetDialog();
    }
    @Override
    public void onAdClosed(String activity){
        super.onAdClosed(activity);
        // The callback's key is compared with the string resources to tell the exit ad from the
        // start ad.
        if(activity.equalsIgnoreCase(getString(R.string.cms_app_exit))) finish();
        else if(activity.equalsIgnoreCase(getString(R.string.cms_app_start))){
            showAddWidgetDialog();
        }

    }

}
