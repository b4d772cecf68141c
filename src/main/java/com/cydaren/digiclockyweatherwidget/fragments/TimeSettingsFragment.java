/*
 * Builds the time settings screen: a font picker, a color picker and a 12/24-hour toggle, with
 * each choice stored in the "AppPrefs" shared preferences and MainActivity asked to redraw its
 * preview. onCreateView inflates the layout, routes the clicks of every row to onClick and fills
 * the previews from stored values; onClick opens a dialog through static helpers that
 * DateSettingsFragment and WeatherSettingsFragment also call. Those helpers choose preference keys
 * by the caller's type and keep them in static fields, so an open dialog writes to whatever key
 * the most recent show call set. pickerOpen is set when a dialog opens and cleared by this class's
 * onDismiss, which blocks a second picker until then. Native ads arrive through NativeAdSlot and
 * are bound to one container once the view exists.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.DigitClockKING.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cydaren.digiclockyweatherwidget.MainActivity;
import com.cydaren.digiclockyweatherwidget.customComponents.AutoResizeTextView;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;
import com.cydaren.digiclockyweatherwidget.customComponents.ColorPickerDialog;
import com.cydaren.digiclockyweatherwidget.customComponents.NativeAdSlot;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.data.ads.NativeAd;

import java.util.ArrayList;

/**
 * Acts as the dismiss listener for both its font and color dialogs, so onDismiss has to tell them
 * apart itself.
 */
public class TimeSettingsFragment extends Fragment implements DialogInterface.OnDismissListener, View.OnClickListener, NativeAdSlot {

    View rootView;
    /**
     * Last color read by refreshColorPreview, used to paint the preview swatch.
     */
    int selectedColor;
    /**
     * Shared by every caller of the static helpers and reassigned on each onCreateView and each
     * show call; the font row handlers and the color OK button read it when they run.
     */
    static SharedPreferences prefs;
    /**
     * Parallel to fontTypefaces: entry i is the asset path whose typeface sits at
     * fontTypefaces[i]; both are filled once by loadFontNames.
     */
    static String[] fontNames;
    static Typeface[] fontTypefaces;
    /**
     * Needed by loadFontNames and refreshFontPreview; set in onCreateView, or lazily in
     * showFontDialog if still null.
     */
    static AssetManager assetManager;
    static AlertDialog fontDialog;
    /**
     * Set by showFontDialog and read later, at tap time, by the row click handlers, so it must
     * still hold the key of the dialog that is open.
     */
    static String fontPrefKey;
    static String colorPrefKey;
    /**
     * Reset to 30 before the font measurements and put back to 100 once the dialog has been
     * positioned.
     */
    static int previewWidth = 100;
    static int itemWidth = previewWidth;
    static boolean pickerOpen = false;

    // Native ads
    View[] nativeAdViews;
    /**
     * May be filled before onCreateView runs; ads queued that early are bound when the view is
     * built.
     */
    public ArrayList<NativeAd> nativeAds = new ArrayList<NativeAd>();
    /**
     * One, matching the single ad container.
     */
    int nativeAdLimit = 1;

    //region Singleton

    static TimeSettingsFragment instance;
    /**
     * Each new instance replaces the static instance reference.
     */
    public TimeSettingsFragment() {
        instance = this;
    }

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //region initialize
        instance = this;
        // Must run before refreshPreviews, which reads prefs.
        prefs = this.getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        // Not attached to the container; the fragment framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_time_settings, container, false);
        // Relies on MainActivity.instance having been set before this fragment builds its view.
        assetManager = MainActivity.instance.getApplicationContext().getAssets();
        //endregion

        //region click listeners
        rootView.findViewById(R.id.selectTimeFont).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeColor).setOnClickListener(this);
        rootView.findViewById(R.id.select24Hour).setOnClickListener(this);
        // The preview views and the enclosing row layouts share the same handler, so a tap
        // anywhere on a row behaves the same.
        rootView.findViewById(R.id.selectTimeFontPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeColorPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selected24Hour).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeFontLayout).setOnClickListener(this);
        rootView.findViewById(R.id.selectTimeColorLayout).setOnClickListener(this);
        rootView.findViewById(R.id.select24HourContainer).setOnClickListener(this);
        //endregion

        refreshPreviews();

        // Initialize ads
        nativeAdViews = new View[1];
        // A single container, so the loop below runs once.
        nativeAdViews[0] = rootView.findViewById(R.id.nativeAdContainer);
        for (int i = 0; i < nativeAdViews.length; i++) {
            // An ad is bound only if one was queued at this index; otherwise the container and its
            // divider are hidden, leaving no empty slot.
            if (nativeAds.size() > 0 && i < nativeAds.size() && nativeAds.get(i) != null) {
                loadNativeAd(i);
            } else {
                nativeAdViews[i].setVisibility(View.GONE);
                rootView.findViewById(R.id.lineBelowNativeAd).setVisibility(View.GONE);
            }
        }


        return rootView;
    }

    //region NativeAds implementation

    @Override
    public boolean canAddNativeAd() {
        // With a limit of one, every offer after the first ad is refused.
        return nativeAds.size() < nativeAdLimit;
    }

    @Override
    public void addNativeAd(NativeAd nativeAd) {
        // Always stored; bound right away only if the view exists, otherwise onCreateView binds it
        // later.
        nativeAds.add(nativeAd);

        if (rootView != null) {
            int index = nativeAds.size() - 1;
            // Guards against more ads than containers, which would otherwise index past
            // nativeAdViews.
            if (index < nativeAdViews.length) {
                loadNativeAd(index);
            }
        }
    }
    
    public void loadNativeAd(int index) {
        NativeAd nativeAd = nativeAds.get(index);
        LinearLayout nativeItemRoot = (LinearLayout)nativeAdViews[index].findViewById(R.id.llNativeItemRoot);
        ImageView image = (ImageView) nativeItemRoot.findViewById(R.id.imgNativeAd);

        // Load image
        try {
            // A failed image load is only logged, so the title and button text below are still
            // filled in.
            ImageLoader.getInstance().displayImage(nativeAd.getImageUrl(), image);
        } catch (Exception ex) {
            // Loading image didn't work out :(
            Log.i("TimeSettingsSectFrag", "Greska pri ucitavanju nativa ad slike!");
        }

        ((AutoResizeTextView)nativeItemRoot.findViewById(R.id.txtNativeAdTitle)).setText(nativeAd.getTitle());
        ((AutoResizeTextView)nativeItemRoot.findViewById(R.id.txtNativeAdButtonTitle)).setText(nativeAd.getButtonText());

        // Registers the item root with the ad object.
        nativeAd.registerView(getActivity(), nativeItemRoot);

        // Inserted at position 0 of its holder, and only when the ad supplies one.
        View mustView = nativeAd.getAttributionView(getActivity());
        LinearLayout mustViewHolder = (LinearLayout)nativeItemRoot.findViewById(R.id.llMustViewAdTextHolder);
        if (mustView != null) {
            mustViewHolder.addView(mustView, 0);
        }

        // Reveals the container and divider that onCreateView may have hidden.
        nativeAdViews[index].setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.lineBelowNativeAd).setVisibility(View.VISIBLE);
    }

    //endregion

    //region load values

    void refreshPreviews() {
        // Runs the same refreshes the dialogs trigger, plus a read-only pass of the hour toggle
        // (false means nothing is written).
        refreshColorPreview();
        refreshFontPreview();

        update24HourToggle(false);
    }

    void refreshColorPreview() {
        //region Color Preview setup
        selectedColor = prefs.getInt("SelectedTimeColor", this.getResources().getColor(R.color.default_time_color));

        // The swatch's background must be a GradientDrawable for this cast to succeed; it is
        // recolored in place.
        GradientDrawable background = (GradientDrawable)((TextView)rootView.findViewById(R.id.selectTimeColorPreview)).getBackground();
        background.setColor(selectedColor);
        // A dash width of 0 gives a solid two-pixel light gray border.
        background.setStroke(2, 0xFFAAAAAA, 0, 0);
        //endregion
    }

    void refreshFontPreview() {
        //region Font Preview setup
        String fontName = prefs.getString("SelectedTimeFont", "");
        // When no font has been stored, the preview keeps the typeface from the layout.
        if (!fontName.equalsIgnoreCase("")) {
            // The stored value is an asset path, loaded again on each refresh.
            Typeface fontTypeface = Typeface.createFromAsset(assetManager, fontName);
            TextView timePreview = (TextView)rootView.findViewById(R.id.selectTimeFontPreview);
            timePreview.setTypeface(fontTypeface);
        }
        //endregion
    }

    void update24HourToggle(boolean invert) {
        //region 24h toggle setup

        boolean newVal;
        // Defaults to 24-hour when the key has never been written.
        boolean is24h = prefs.getBoolean("Is24Hour", true);
        // With invert the stored value is flipped and saved and the main preview redrawn; without
        // it the stored value is only displayed.
        if (invert) {
            newVal = !is24h;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("Is24Hour", newVal);
            edit.apply();

            MainActivity.instance.updatePreview();

        } else {
            newVal = is24h;
        }
        String textValue = newVal ? "24h" : "12h";
        ((TextView)rootView.findViewById(R.id.selected24Hour)).setText(textValue);
        //endregion
    }



    //endregion

    //region click events
    @Override
    public void onClick(View view) {
        // Each setting has three ids (label, preview and row container), so any of them triggers
        // the same action.
        switch (view.getId()) {
            case R.id.selectTimeFont:
            case R.id.selectTimeFontPreview:
            case R.id.selectTimeFontLayout:
                // Stops a second picker opening while one is showing.
                if (!pickerOpen) {
                    showFontDialog(this);
                }
                break;
            case R.id.selectTimeColor:
            case R.id.selectTimeColorPreview:
            case R.id.selectTimeColorLayout:
                if (!pickerOpen) {
                    showColorDialog(this);
                }
                break;
            case R.id.select24HourContainer:
            case R.id.select24Hour:
            case R.id.selected24Hour:
                // The interstitial is requested before the toggle flips and saves.
                CmsManager.showInterstitial(getActivity(), getString(R.string.innerInterstitialId));
                update24HourToggle(true);
                break;
        }
    }
    //endregion

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog's class-name suffix decides which preview to refresh: ColorPickerDialog
        // refreshes the swatch and the main preview, and a name ending in AlertDialog refreshes
        // only the font preview, since font taps already redrew the main preview.
        pickerOpen = false;
        String className = dialog.getClass().getName();
        if(className.endsWith("ColorPickerDialog")) {
            refreshColorPreview();
            MainActivity.instance.updatePreview();
        } else if(className.endsWith("AlertDialog")) {
            refreshFontPreview();
        }

        // Requested on every dismissal, whether of the font dialog or the color dialog.
        CmsManager.showInterstitial(getActivity(), getString(R.string.innerInterstitialId));
    }

    //region Static functions

    public static void loadFontNames(Fragment context) {
        //region loading font names and typefaces
        fontNames = context.getResources().getStringArray(R.array.designFont);
        // Each asset is loaded once here and reused by every later font dialog.
        fontTypefaces = new Typeface[fontNames.length];
        for (int i = 0; i < fontNames.length; i++) {
            fontTypefaces[i] = Typeface.createFromAsset(assetManager, fontNames[i]);
        }
        // Later show calls skip loading; the flag is declared just below.
        fontsLoaded = true;
        //endregion
    }

    static boolean fontsLoaded = false;
    public static void showFontDialog(Fragment fragment) {
        // Set first so the pickerOpen checks in onClick block repeats while this dialog is being
        // built.
        pickerOpen = true;

        // loadFontNames needs assetManager, so it is filled in here if this runs before any
        // onCreateView.
        if (assetManager == null) {
            assetManager = fragment.getActivity().getApplicationContext().getAssets();
        }

        if (!fontsLoaded) {
            loadFontNames(fragment);
        }

        // Refreshed from the calling fragment's activity so the row handlers write into the same
        // preferences file.
        prefs = fragment.getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        //region font picker preview text setup

        Paint paint = new Paint();
        // Used only to measure preview widths below, never to draw.
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEEEEEE);
        paint.setTextAlign(Paint.Align.CENTER);

        // These defaults apply when the fragment is none of the three known types.
        String previewText = "12:34";
        fontPrefKey = "SelectedTimeFont";
        if (fragment instanceof TimeSettingsFragment) {
            fontPrefKey = "SelectedTimeFont";
            // Converts 35 dp to pixels with rounding: density 2.0 gives 35*2+0.5 = 70.5, cut to
            // 70.
            paint.setTextSize((int) (35 * ClockRenderer.displayDensity + 0.5f));
            previewText = "12:34";
        } else if (fragment instanceof DateSettingsFragment) {
            fontPrefKey = "SelectedDateFont";
            paint.setTextSize((int) (35 * ClockRenderer.displayDensity + 0.5f));
            previewText = "25.12.2015.";
        } else if (fragment instanceof WeatherSettingsFragment) {
            previewText = "25°C";
            fontPrefKey = "SelectedWeatherFont";
            paint.setTextSize((int) (35 * ClockRenderer.displayDensity + 0.5f));
        }


        //endregion

        //region font picker dialog main components setup

        ScrollView dialogView = (ScrollView)fragment.getActivity().getLayoutInflater().inflate(R.layout.layout_font_selection, null);
        // The list is built in code and placed inside the inflated ScrollView.
        LinearLayout scrollList = new LinearLayout(fragment.getActivity());
        LinearLayout.LayoutParams scrollListParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollList.setLayoutParams(scrollListParams);
        scrollList.setOrientation(LinearLayout.VERTICAL);

        //endregion

        //region adjusts layout width to fit largest font preview perfectly
        previewWidth = 30;

        // Keeps the widest preview text across all fonts, never below 30: widths 120.7 and 98 give
        // 120.
        for (int i = 0; i < fontNames.length; i++) {
            paint.setTypeface(fontTypefaces[i]);
            float specificPreviewWidth = paint.measureText(previewText);
            if (specificPreviewWidth > previewWidth) {
                previewWidth = (int)specificPreviewWidth;
            }
        }

        //endregion

        itemWidth = previewWidth * 8/5;
        if (itemWidth < ClockRenderer.minScreenSide/2) {
            itemWidth = ClockRenderer.minScreenSide*2/3;
        }

        //region entry setup
        for (int i = 0; i < fontNames.length; i++) {
            // Case-insensitive match against the stored font for this key marks the initially
            // checked row.
            boolean selected = false;
            if (prefs.getString(fontPrefKey, "").equalsIgnoreCase(fontNames[i])) {
                selected = true;
            }
            RelativeLayout item = createFontOption(previewText, fontTypefaces[i], fontNames[i], fragment.getActivity(), selected);

            //region exclude some font showings
            if (!(fragment instanceof WeatherSettingsFragment
                    && (fontNames[i].contains("QuartzMS") || fontNames[i].contains("BrushScriptStd")))
                    && !(fragment instanceof DateSettingsFragment
                    && (fontNames[i].contains("QuartzMS") ) )
                    && !(fragment instanceof TimeSettingsFragment
                    && fontNames[i].contains("MotorwerkOblique"))) {
                scrollList.addView(item);
            }
            //endregion

            View line = new View(fragment.getActivity());
            // One pixel tall, full width, in semi-transparent gray.
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            line.setBackgroundColor(0x90909090);
            scrollList.addView(line);
        }
        //endregion

        dialogView.addView(scrollList);

        //region AlertDialog creation
        AlertDialog.Builder fontSelectionAlertBuilder = new AlertDialog.Builder(fragment.getActivity());
        // The dialog shows only the custom scroll list, with no message or item adapter.
        fontSelectionAlertBuilder.setView(dialogView);

        fontDialog = fontSelectionAlertBuilder.create();

        // The same fragment also receives color dialog dismissals, so its onDismiss tells them
        // apart by class name.
        if (fragment instanceof TimeSettingsFragment) {
            fontDialog.setOnDismissListener((TimeSettingsFragment)fragment);
        } else if (fragment instanceof DateSettingsFragment) {
            fontDialog.setOnDismissListener((DateSettingsFragment)fragment);
        } else if (fragment instanceof WeatherSettingsFragment) {
            fontDialog.setOnDismissListener((WeatherSettingsFragment)fragment);
        }

        // adding functionality
        fontDialog.setTitle(R.string.menu_select_font);
        // The OK button does nothing but close, which dismisses the dialog; the choice was already
        // saved when its row was tapped.
        fontDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {}
        });
        // showing "influence" on background
        fontDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Shown before positioning, so the window attributes below are applied to a visible
        // window.
        fontDialog.show();
        //endregion

        //region font dialog manual positioning

        // preparing values
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the current attributes so only gravity, y and height change.
        layoutParams.copyFrom(fontDialog.getWindow().getAttributes());
        layoutParams.gravity = Gravity.TOP;

        // places the dialog top relative to the pager tab strip
        int trueY;
        int[] location;

        location = new int[2];
        PagerTabStrip pagerTabStrip = (PagerTabStrip) fragment.getActivity().findViewById(R.id.pager_title_strip);
        int height = pagerTabStrip.getHeight();
        pagerTabStrip.getLocationOnScreen(location);
        // Places the top halfway down the tab strip, with half its height scaled by density: top
        // 200, height 96 and density 2 give 200 + 48/2.0 = 224.
        trueY = location[1] + (int) (height/2/ClockRenderer.displayDensity);
        layoutParams.y = trueY;

        // Stretches the dialog to the screen's longer side: 1920 - 224 = 1696.
        layoutParams.height = ClockRenderer.maxScreenSide - layoutParams.y;

        // Put back to its starting value after the measuring pass changed it.
        previewWidth = 100;

        // applying properties to dialog
        fontDialog.getWindow().setAttributes(layoutParams);

        //endregion
    }

    public static void showColorDialog(Fragment fragment) {
        pickerOpen = true;

        prefs = fragment.getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        // Time's key and default color are also used for any type other than date or weather.
        colorPrefKey = "SelectedTimeColor";
        int defaultColor = fragment.getActivity().getResources().getColor(R.color.default_time_color);
        if (fragment instanceof DateSettingsFragment) {
            colorPrefKey = "SelectedDateColor";
            defaultColor = fragment.getActivity().getResources().getColor(R.color.default_date_color);
        } else if (fragment instanceof WeatherSettingsFragment) {
            colorPrefKey = "SelectedWeatherColor";
            defaultColor = fragment.getActivity().getResources().getColor(R.color.default_weather_color);
        }
        // Falls back to the per-screen default color when none is stored.
        int currentColor = prefs.getInt(colorPrefKey, defaultColor);

        //region component creation and property bags setup

        final ColorPickerDialog colorDialog = new ColorPickerDialog(fragment.getActivity(), currentColor);
        // The alpha slider lets a transparent color be stored too.
        colorDialog.setAlphaSliderVisible(true);
        colorDialog.setTitle(fragment.getString(R.string.dialog_title_color_picker));

        //endregion

        //region dismiss event concretizing
        if (fragment instanceof TimeSettingsFragment) {
            // The listener's onDismiss refreshes from prefs, so it reflects a saved color and
            // leaves the old one after cancel.
            colorDialog.setOnDismissListener((TimeSettingsFragment)fragment);
        } else if (fragment instanceof DateSettingsFragment) {
            colorDialog.setOnDismissListener((DateSettingsFragment)fragment);
        } else if (fragment instanceof WeatherSettingsFragment) {
            colorDialog.setOnDismissListener((WeatherSettingsFragment)fragment);
        }
        //endregion

        //region adding custom button actions
        colorDialog.setButton(DialogInterface.BUTTON_POSITIVE, fragment.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor edit = prefs.edit();
                // Reads the static colorPrefKey when tapped, so it saves under the key set by the
                // latest show call.
                edit.putInt(colorPrefKey, colorDialog.getColor());
                edit.apply();
            }
        });

        // Cancel writes nothing, leaving the stored color unchanged.
        colorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, fragment.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
            }
        });
        //endregion

        colorDialog.show();

    }

    /**
     * Builds one picker row: the preview text on the left and a radio on the right, both
     * vertically centered.
     */
    public static RelativeLayout createFontOption(String textValue, Typeface font, final String fontName, Context context, boolean selected) {
        RelativeLayout parent = new RelativeLayout(context);

        //region preview text setup
        TextView fontPreview = new TextView(context);
        fontPreview.setTypeface(font);
        // Size is in scaled pixels, the TextView default unit; the padding is in raw pixels.
        fontPreview.setTextSize(20);
        fontPreview.setPadding(30, 10, 10, 10);
        fontPreview.setText(textValue);
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        previewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        previewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        fontPreview.setLayoutParams(previewParams);

        parent.addView(fontPreview);

        //endregion

        //region font selection state setup
        RadioButton radioButton = new RadioButton(context);
        // Not clickable, so taps on the radio go to the row's listener instead of toggling it
        // alone.
        radioButton.setClickable(false);
        radioButton.setChecked(selected);

        radioButton.setPadding(20, 50, 20, 0);
        RelativeLayout.LayoutParams radioParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        radioParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        radioParams.addRule(RelativeLayout.CENTER_VERTICAL);
        radioButton.setLayoutParams(radioParams);

        parent.addView(radioButton);
        //endregion

        //region item click events setup
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already stored font does nothing; otherwise the choice is saved at
                // once, before the dialog closes.
                String currentFont = prefs.getString(fontPrefKey, "");
                if (!fontName.equalsIgnoreCase(currentFont)) {
                    prefs.edit().putString(fontPrefKey, fontName).apply();

                    // Walks the tapped row's siblings: the tapped row's radio is checked, every
                    // other row's cleared, and divider Views are skipped because they are not
                    // RelativeLayouts.
                    ViewGroup container = (ViewGroup) v.getParent();
                    int containerChildCount = container.getChildCount();
                    for (int i = 0; i < containerChildCount; i++) {
                        View child = container.getChildAt(i);
                        if ((child instanceof RelativeLayout)) {
                            RelativeLayout item = ((RelativeLayout)child);
                            if (child == v) {
                                for (int j = 0; j < item.getChildCount(); j++) {
                                    if (item.getChildAt(j) instanceof RadioButton) {
                                        ((RadioButton) item.getChildAt(j)).setChecked(true);
                                    }
                                }
                            } else {
                                for (int j = 0; j < item.getChildCount(); j++) {
                                    if (item.getChildAt(j) instanceof RadioButton) {
                                        ((RadioButton)item.getChildAt(j)).setChecked(false);
                                    }
                                }
                            }
                        }

                    }
                    // Redraws the main preview as soon as the font changes.
                    MainActivity.instance.updatePreview();
                }
            }
        });

        //endregion

        return parent;
    }

    //endregion
}
