/*
 * Settings screen for the widget. If no widget exists, onCreate starts ExplanationActivity and
 * finishes; otherwise it refreshes skin unlocks, initializes the renderer, asks for weather when
 * due, schedules the skin reminder on first run, builds the settings pager, renders a live preview
 * off the UI thread, and sets up the CMS and image loader. The static instance, set in onResume
 * and cleared in onPause, lets AlarmReceiver choose between an in-app dialog and a notification.
 * onPause also sends the widget an update broadcast and saves the current tab. Rewarded ads commit
 * a pending skin unlock, and native ads are spread across the pager's sections.
 */
package com.cydaren.digiclockyweatherwidget;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.DigitClockKING.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;
import com.cydaren.digiclockyweatherwidget.customComponents.NativeAdSlot;
import com.cydaren.digiclockyweatherwidget.customComponents.SectionsPagerAdapter;
import com.cydaren.digiclockyweatherwidget.helpers.LoadingScreen;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherManager;
import com.cydaren.digiclockyweatherwidget.skins.SkinUnlockManager;
import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CmsActivity;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.data.ads.NativeAd;

import java.util.ArrayList;

public class MainActivity extends CmsActivity implements View
        .OnClickListener, WeatherManager.WeatherCallback {

    /**
     * Non-null only between onResume and onPause. AlarmReceiver checks it to decide whether to
     * show the dialog here.
     */
    public static MainActivity instance;
    ImageLoader imageLoader;
    ViewPager viewPager;
    SectionsPagerAdapter pagerAdapter;
    SharedPreferences prefs;
    ImageView previewImage;
    /**
     * previewLoading and reloadPending merge preview requests: while a render runs, any further
     * requests collapse into one more render afterwards.
     */
    boolean previewLoading=false,reloadPending=false, hasWidget=false;
    LoadingScreen loadingView;
    /**
     * nativeAds is the list from the CMS and nativeAdIndex the next one to hand out;
     * nativeAdLoading keeps the fill loop going.
     */
    ArrayList<NativeAd> nativeAds;
    int nativeAdIndex;
    boolean nativeAdLoading;

    boolean visible=true;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        ComponentName myWidget = new ComponentName(this, DigiClockWeatherWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // This check runs before super.onCreate and before any layout is set.
        if (manager.getAppWidgetIds(myWidget).length < 1) {
            hasWidget = false;
            Intent i = new Intent(this, ExplanationActivity.class);
            startActivity(i);
        } else hasWidget = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_fragments);
        if (!hasWidget) {
            // finish only marks the activity to close, so the rest of this setup still runs.
            this.finish();
        }

        SkinUnlockManager skinUnlockManager=SkinUnlockManager.getInstance(this);
        // Runs before the pager and preview are built.
        skinUnlockManager.refreshUnlocked(this);
        // Start initializing stuff like font type faces
        ClockRenderer.init(this);

        // Must be assigned before showFirstRunDialog, setupPager and updatePreview, which all read
        // it.
        prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        if (prefs.getInt("LocationID", -1) > 0) {
            if (DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateDue(this)) {
                // This activity is the callback, so a finished update reaches onWeatherUpdated.
                new WeatherManager(this, this);
            }
        }

        // Schedule the skin reminder on first run after install
        showFirstRunDialog();

        // ViewPager adapter
        setupPager();

        // related to upper part when widget is set
        updatePreview();
        // Registers device hashes with the ad library so those devices receive test ads.
        AdSettings.addTestDevice("2bef9a477e82cb8c8c4efe4d92743eaf");
        AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5");
        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca");
        AdSettings.addTestDevice("d139dc96b63e9869dca0112f087f1ff7");
        AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E");
        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102");
        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b");
        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8");
        AdSettings.addTestDevice("2533c0c3f1719e933dd045fe816b66ed");

        loadingView = new LoadingScreen((RelativeLayout) findViewById(R.id.loadingContainerR));
        // Each flag is enabled only when its string resource equals "YES", ignoring case.
        CmsManager.init(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"),
                getString(R.string.crossPromotion).equalsIgnoreCase("YES"));

        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and the weak memory cache
        // lets the garbage collector reclaim cached images.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);


    }

    @Override
    public void onResume(){
        super.onResume();
        instance=this;
        hideSystemUi();
    }

    @Override
    public void onPause(){
        super.onPause();
        instance=null;
        visible=false;
        // The broadcast reaches the provider's onReceive and then onUpdate, which restarts the
        // service so the widget picks up changes made here.
        DigiClockWeatherWidgetProvider.sendUpdateBroadcast(this);
        int page=viewPager.getCurrentItem();
        // setupPager reads this on the next start and then resets it to 2.
        prefs.edit().putInt("CurrentTab", page).apply();
    }

    @Override
    public void onWeatherUpdated(Context context) {
        // A value of 2 routes the result to the location search page. Any other value, including
        // the default of 1, refreshes the preview.
        if (prefs.getInt("WeatherOperation", 1) == 2)
            pagerAdapter.sectionSix.searchLocations();
        else
            updatePreview();
    }

    public void showNewSkinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_notice).setMessage(R.string
                .alert_text_new_skin_unlocked).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reapplies the full-screen flags once the dialog is dismissed.
                hideSystemUi();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Public getter for page adapter.
     *
     * @return A pagerAdapter handle
     */
    public SectionsPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Setup ViewPager with settings pages.
     */
    private void setupPager() {
        pagerAdapter = new SectionsPagerAdapter(getFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.f);
        pagerTabStrip.setNonPrimaryAlpha(0.5f);

        // Defaults to 2 when nothing is stored. For example, a saved 0 opens the first page and
        // sets the button to the exit text; 2 is then stored for later starts unless onPause saves
        // another page.
        int page = prefs.getInt("CurrentTab", 2);
        viewPager.setCurrentItem(page);
        prefs.edit().putInt("CurrentTab", 2).apply();
        // Update button text based on current tab
        if (page == 0) ((Button) findViewById(R.id.setAllBtn)).setText(R.string.exit_string);
        else ((Button) findViewById(R.id.setAllBtn)).setText(R.string.set_all_string);

        // Handle button in the action bar
        findViewById(R.id.setAllBtn).setOnClickListener(this);

    }

    /**
     * Checks for first time running the app after install
     * and schedules the reminder alarm for unlocking skins.
     */
    private void showFirstRunDialog() {
        // The flag defaults to true, so the reminder alarm is scheduled from here only once.
        // AlarmReceiver reschedules it on boot and after each unlock while skins remain locked.
        if (prefs.getBoolean("FirstTimeRun", true)) {
            // Schedule alarm for reminding on unlocked skins
            AlarmScheduler alarm = new AlarmScheduler(this);
            alarm.schedule();

            prefs.edit().putBoolean("FirstTimeRun", false).apply();
        }
    }

    /**
     * Called to update preview. Builds and loads the bitmap.
     */
    public void updatePreview() {
        // If a render is already running, only reloadPending is set.
        if (!previewLoading) {
            previewLoading = true;

            previewImage = (ImageView) findViewById(R.id.widget_preview_background);
            if (previewImage != null) {
                // The drawable is named "skin" plus the background number, default 1; for example,
                // background 3 gives skin3. It shows right away while the composed bitmap is
                // built.
                int bgResource = getResources().getIdentifier("skin" + prefs.getInt
                        ("CurrentBackground", 1), "drawable", getPackageName());
                previewImage.setImageResource(bgResource);
            }
            findViewById(R.id.widget_preview_progressbar).setVisibility(View.VISIBLE);

            // Build the preview bitmap off the UI thread
            final AsyncTask<Void, Void, Bitmap> updatePreviewTask = new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    // Runs on a background thread; onPostExecute then delivers the result on the
                    // UI thread.
                    return buildPreviewBitmap();
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    showPreview(result);
                }

                public void showPreview(Bitmap bm) {
                    if (previewImage != null) {
                        previewImage.setImageBitmap(bm);
                    }
                    findViewById(R.id.widget_preview_progressbar).setVisibility(View.INVISIBLE);
                    previewLoading = false;
                    // Runs one follow-up render if any requests came in during this one.
                    if(reloadPending){
                        reloadPending=false;
                        updatePreview();
                    }
                }
            };

                updatePreviewTask.execute();
        }  else reloadPending=true;
    }

    /**
     * Renders the clock face and returns the composed background bitmap.
     */
    public Bitmap buildPreviewBitmap() {
        previewImage = (ImageView) findViewById(R.id.widget_preview_background);
        // Compose first, because getBackgroundBitmap returns what composeClockFace produced.
        ClockRenderer.composeClockFace(getApplicationContext());
        return ClockRenderer.getBackgroundBitmap(getApplicationContext());
    }

    /**
     * Handles clicks on Button in ActionBar.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.setAllBtn) {
            // Goes through onBackPressed so the exit ad gets its chance; the button's label is set
            // in setupPager.
            this.onBackPressed();
        }
    }


    /**
     * Show the exit ad if there is one, otherwise go back
     */
    @Override
    public void onBackPressed() {
        if (!CmsManager.showAdIfAvailable(this,getString(R.string.cms_app_exit)))
        super.onBackPressed();
    }

    @Override
    public void onBannerLoaded(String activity) {
        ViewGroup cmsView=CmsManager.getBanner(this, getString(R.string.bannerId));
        if(cmsView!=null){
            RelativeLayout bannerReplace=(RelativeLayout)findViewById(R.id.bannerR);
            bannerReplace.removeAllViews();
            bannerReplace.addView(cmsView);
            bannerReplace.setVisibility(RelativeLayout.VISIBLE);

        }


    }

    @Override
    public void onBannerFailed(String activity) {
        findViewById(R.id.bannerR).setVisibility(ViewGroup.GONE);
    }

    @Override
    public void onCmsReady(String activity){
        super.onCmsReady(activity);
        if(loadingView!=null) loadingView.dismiss();
        // Shows the start ad once the loading screen is gone.
        CmsManager.showAd(this,getString(R.string.cms_app_start));
    }

    @Override
    public void onCmsFailed(String activity){
        super.onCmsFailed(activity);
        if(loadingView!=null) loadingView.dismiss();
    }

    @Override

    public void onAdClosed(String activity){
        super.onAdClosed(activity);
        // Only the exit ad's close finishes the activity; any other ad just returns to the screen.
        if(activity.equalsIgnoreCase(getString(R.string.cms_app_exit))) finish();

    }

    @Override
    public void loadNativeAds(String activity){
        // Sections are tried in order from two to six. Because || short-circuits, a section is
        // offered ads only once the ones before it report no room, and the loop runs while some
        // section still has room and ads remain.
        nativeAds=CmsManager.getNativeAds(this, getString(R.string.nativeId));
        if(nativeAds!=null && nativeAds.size()!=0){
            nativeAdIndex=0;
            nativeAdLoading=true;
            while (nativeAdLoading && nativeAdIndex<nativeAds.size()) {
                nativeAdLoading=false;
                tryFillNativeAd(pagerAdapter.sectionTwo);
               nativeAdLoading=tryFillNativeAd(pagerAdapter.sectionTwo) || tryFillNativeAd(pagerAdapter
                        .sectionThree) ||
                       tryFillNativeAd(pagerAdapter.sectionFour) || tryFillNativeAd(pagerAdapter
                        .sectionFive) ||
                       tryFillNativeAd(pagerAdapter.sectionSix);
            }
            // The skins section refreshes its ads after they have been handed out.
            pagerAdapter.sectionThree.refreshAds();

        }

    }
    private boolean tryFillNativeAd(NativeAdSlot slot){
        // The index check keeps it from reading past the end of the list when the ads run out.
        if(nativeAdIndex<nativeAds.size() && slot.canAddNativeAd())
        {
            slot.addNativeAd(nativeAds.get(nativeAdIndex));
            nativeAdIndex++;
        }
        // Reports whether the slot has room after the possible add, which is what keeps the loop
        // going.
        return slot.canAddNativeAd();
    }

    @Override
    public void onRewardGranted(String activity) {
        super.onRewardGranted(activity);
        // Unlock the pending skin and stop reminders when none are left locked
        SkinUnlockManager skinUnlockManager=SkinUnlockManager.getInstance(this);
        // Commits the skin that was marked pending, just as AlarmReceiver does after
        // setPendingUnlock.
        skinUnlockManager.commitPendingUnlock();

        // With no locked skins left, the reminder alarm has nothing to unlock, so it is cancelled.
        if(!skinUnlockManager.hasLockedSkins()) {
            AlarmScheduler alarm = new AlarmScheduler(this);
            alarm.cancel();
        }
        pagerAdapter.sectionThree.restoreSkinView();
    }

    public void hideSystemUi() {
        // API 19 and up use immersive sticky mode. Below API 16 the window's fullscreen flag is
        // set. API 16 to 18 hide the status bar through a system UI flag and also hide the action
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive sticky full screen
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
            ActionBar mActionBar = this.getActionBar();
            if (mActionBar != null)
                mActionBar.hide();
        }

    }
}
