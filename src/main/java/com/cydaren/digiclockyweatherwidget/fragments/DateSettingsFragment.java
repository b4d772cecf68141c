/*
 * Settings page for the clock's date line: it shows the saved date font, colour, relative size and
 * format, and lets the user toggle the date or change each of these through dialogs. Taps go
 * through onClick, which opens a dialog or flips a value, writes it to the "AppPrefs" preferences
 * and calls MainActivity.instance.updatePreview(). Dialog dismissal comes back through onDismiss,
 * which reloads the matching preview. The static TimeSettingsFragment.pickerOpen flag keeps a
 * second picker from opening while one is up. Up to two native ads may be handed in before or
 * after the view exists, and each is shown in its own slot.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DigitClockKING.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cydaren.digiclockyweatherwidget.MainActivity;
import com.cydaren.digiclockyweatherwidget.customComponents.AutoResizeTextView;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;
import com.cydaren.digiclockyweatherwidget.customComponents.NativeAdSlot;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.data.ads.NativeAd;

import java.util.ArrayList;
import java.util.Date;

public class DateSettingsFragment extends Fragment implements DialogInterface.OnDismissListener, View.OnClickListener, NativeAdSlot{

    View rootView;

    /**
     * Cached date colour as a packed ARGB int, refreshed from preferences by loadSelectedColor.
     */
    int selectedDateColor;

    SharedPreferences prefs;

    /**
     * Kept so the format dialog can be reached after showDateFormatDialog returns; its dismissal
     * comes back through onDismiss.
     */
    public AlertDialog dateDialog;

    /**
     * Static, so every instance shares it; onCreateView reloads it from preferences and toggleDate
     * updates it, and onClick checks it to ignore taps while the date is off.
     */
    static boolean dateEnabled = true;

    /**
     * One view per ad slot, filled in onCreateView; index i here matches index i in nativeAds.
     */
    View[] nativeAdViews;
    /**
     * Ads may arrive before onCreateView runs; they are kept here and drawn once the slot views
     * exist.
     */
    public ArrayList<NativeAd> nativeAds = new ArrayList<NativeAd>();
    int maxNativeAds = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_date_settings, container, false);

        // Must be set before loadPreferences and any click handler, since they all read or write
        // through it.
        prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        //DATE FONT
        rootView.findViewById(R.id.selectDateFont).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFontPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFontLayout).setOnClickListener(this);

        //DATE COLOR
        rootView.findViewById(R.id.selectDateColor).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateColorPreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateColorLayout).setOnClickListener(this);

        //DATE RELATIVE SIZE
        rootView.findViewById(R.id.selectDateRelativeSize).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateRelativeSizePreview).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateRelativeSizeLayout).setOnClickListener(this);

        //DATE FORMAT
        rootView.findViewById(R.id.selectDateFormat).setOnClickListener(this);
        rootView.findViewById(R.id.selectDateFormatContainer).setOnClickListener(this);
        rootView.findViewById(R.id.selectedDateFormatPreview).setOnClickListener(this);

        // The checkbox mirrors the saved flag; taps land on its container, and toggleDate flips
        // the box itself.
        dateEnabled = prefs.getBoolean("IsDateEnabled", true);
        CheckBox toggleDate = (CheckBox)rootView.findViewById(R.id.toggleDate);
        toggleDate.setChecked(dateEnabled);
        RelativeLayout toggleContainer = (RelativeLayout)rootView.findViewById(R.id.toggleDateContainer);
        toggleContainer.setOnClickListener(this);

        loadPreferences();

        // The array length caps how many ads can be drawn; extra ads past the slot count are
        // stored but not shown.
        nativeAdViews = new View[maxNativeAds];
        nativeAdViews[0] = rootView.findViewById(R.id.nativeAd1);
        nativeAdViews[1] = rootView.findViewById(R.id.nativeAd2);

        for(int i = 0; i < nativeAdViews.length; i++){
            // Slots with no matching ad are hidden, so with one stored ad the second slot is set
            // to GONE.
            if(nativeAds.size() > 0 && i < nativeAds.size() && nativeAds.get(i)!=null){
                showNativeAd(i);
            }else{
                nativeAdViews[i].setVisibility(View.GONE);
            }
        }

        return rootView;
    }
    @Override
    public boolean canAddNativeAd() {
        // Lets the ad source stop offering ads once maxNativeAds are held; with 2 held this
        // returns false.
        return nativeAds.size()<maxNativeAds;
    }
    @Override
    public void addNativeAd(NativeAd nativeAd) {
        nativeAds.add(nativeAd);
        // Before the view is inflated only the list grows; onCreateView later draws the stored
        // ads. After that, the new ad goes into the slot matching its list index.
        if(rootView!=null){
            int i = nativeAds.size()-1;
            if(i<nativeAdViews.length){
                showNativeAd(i);
            }
        }
    }

    /**
     * Precondition: nativeAds has an entry at i and nativeAdViews[i] is an inflated RelativeLayout
     * containing the ad item views.
     */
    public void showNativeAd(int i){
        NativeAd nativeAd = nativeAds.get(i);
        RelativeLayout rl = (RelativeLayout)nativeAdViews[i];

        ImageView nativeAdI = (ImageView)rl.findViewById(R.id.nativeAdI);
        // An icon load failure is only logged, so the rest of the ad (title, button, click
        // registration) still shows.
        try{
            ImageLoader.getInstance().displayImage(nativeAd.getIconUrl(),nativeAdI);
        }catch (Exception ex){
            Log.i("DateSettingsSectFrag","Greska pri ucitavanju nativa ad slicice!");
        }
        AutoResizeTextView nativeTitle = (AutoResizeTextView)rl.findViewById(R.id.nativeTitleT);
        nativeTitle.setText(nativeAd.getTitle());
        AutoResizeTextView nativeGet = (AutoResizeTextView)rl.findViewById(R.id.nativeGetT);
        nativeGet.setText(nativeAd.getButtonText());

        // Registers the whole slot layout with the ad object, so the entire row is handed to the
        // ad for click handling.
        nativeAd.registerView(getActivity(), rl);

        View mustView = nativeAd.getAttributionView(getActivity());
        LinearLayout llMustViewAdTextHolder = (LinearLayout)rl.findViewById(R.id.llMustViewAdTextHolder);
        // The attribution view goes first in its holder; when the ad supplies none, the holder
        // keeps only its layout content.
        if(mustView!=null){
            llMustViewAdTextHolder.addView(mustView, 0);
        }

        rl.setVisibility(View.VISIBLE);
    }

    /**
     * Pulls every saved date setting into its preview; updateTextColors runs last and reads the
     * enabled flag itself.
     */
    void loadPreferences(){
        //LOAD PREFERENCES
        loadSelectedColor();
        loadSelectedFont();
        loadSelectedFormat();
        loadRelativeSize();
        updateTextColors();
    }

    void loadSelectedColor(){
        selectedDateColor = prefs.getInt("SelectedDateColor", getResources().getColor(R.color.default_date_color));
        final TextView selectDateColorPreview = (TextView) rootView.findViewById(R.id.selectDateColorPreview);
        // The preview's background must be a GradientDrawable; its fill becomes the saved colour.
        GradientDrawable drawable = (GradientDrawable) selectDateColorPreview.getBackground();
        drawable.setColor(selectedDateColor);

        // Adds a 2-pixel grey outline; dash width and gap of 0 give a solid line, so light colours
        // still show an edge.
        drawable.setStroke(2, 0xFFAAAAAA, 0f, 0f);
    }

    void loadSelectedFont(){
        String selectedDateFont = prefs.getString("SelectedDateFont", "");

        // An empty string means no font was saved, and the preview keeps the layout's typeface;
        // otherwise the value is used as an asset path.
        if(!selectedDateFont.equalsIgnoreCase("")) {
            Typeface tf = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), selectedDateFont);
            TextView settingsFontName = (TextView) rootView.findViewById(R.id.selectDateFontPreview);
            settingsFontName.setTypeface(tf);
        }
    }

    void loadSelectedFormat(){
        // The saved value is an index into R.array.dateFormat, not the pattern; index 0 is used
        // when nothing is saved.
        int dateIndex = prefs.getInt("SelectedDateFormatIndex", 0);
        String[] dateFormats = getActivity().getResources().getStringArray(R.array.dateFormat);
        // Formats the current time with the chosen pattern, so the preview shows today's date in
        // that style.
        String displayDate = (String)android.text.format.DateFormat.format(dateFormats[dateIndex], new Date(System.currentTimeMillis()));

        TextView selectedDateFormat = (TextView)rootView.findViewById(R.id.selectedDateFormatPreview);
        selectedDateFormat.setText(displayDate);
    }

    void loadRelativeSize(){
        float relativeSize = prefs.getFloat("SelectedDateToTimeWidth", 1f);
        // Values below 1 read as "Small"; 1 or more read as "Large", matching the two values
        // toggleRelativeSize writes.
        String displayRelativeSize = relativeSize<1 ? "Small" : "Large";

        TextView relativeSizePreview = (TextView)rootView.findViewById(R.id.selectDateRelativeSizePreview);
        relativeSizePreview.setText(displayRelativeSize);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.toggleDateContainer:
                toggleDate();
                // An interstitial follows every toggle, whether the date turns on or off.
                CmsManager.showInterstitial(getActivity(), getString(R.string.innerInterstitialId));
                break;

            case R.id.selectDateFontLayout:
            case R.id.selectDateFont:
            case R.id.selectDateFontPreview:
                // Font, colour and format pickers open only when the date is on and no picker is
                // already open.
                if(dateEnabled && !TimeSettingsFragment.pickerOpen) {
                    TimeSettingsFragment.showFontDialog(this);
                }
                break;

            case R.id.selectDateColorLayout:
            case R.id.selectDateColor:
            case R.id.selectDateColorPreview:
                if(dateEnabled && !TimeSettingsFragment.pickerOpen) {
                    TimeSettingsFragment.showColorDialog(this);
                }
                break;

            case R.id.selectDateRelativeSizeLayout:
            case R.id.selectDateRelativeSize:
            case R.id.selectDateRelativeSizePreview:
                // Size is flipped in place with no dialog, so only the enabled flag is checked
                // here.
                if(dateEnabled) {
                    toggleRelativeSize();
                    CmsManager.showInterstitial(getActivity(), getString(R.string.innerInterstitialId));
                }
                break;

            case R.id.selectDateFormatContainer:
            case R.id.selectDateFormat:
            case R.id.selectedDateFormatPreview:
                if(dateEnabled && !TimeSettingsFragment.pickerOpen) {
                    showDateFormatDialog();
                }
                break;

        }

    }

    private void toggleDate() {
        // Looks the checkbox up through the activity rather than rootView; the stored flag is
        // taken from the box after flipping it.
        CheckBox toggleDate = (CheckBox) getActivity().findViewById(R.id.toggleDate);
        toggleDate.setChecked(!toggleDate.isChecked());
        dateEnabled = toggleDate.isChecked();

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("IsDateEnabled", dateEnabled);
        // apply() updates the in-memory preferences at once, which updateTextColors relies on when
        // it rereads IsDateEnabled just after.
        edit.apply();

        updateTextColors();

        MainActivity.instance.updatePreview();
    }

    /**
     * Shows each setting label white when the date is on and dark grey when it is off, using the
     * saved flag rather than the static field.
     */
    public void updateTextColors(){
        boolean isDateEnabled = prefs.getBoolean("IsDateEnabled", true);

        if(isDateEnabled){

            TextView selectDateFont = (TextView) rootView.findViewById(R.id.selectDateFont);
            selectDateFont.setTextColor(Color.WHITE);

            TextView selectDateColor = (TextView) rootView.findViewById(R.id.selectDateColor);
            selectDateColor.setTextColor(Color.WHITE);

            TextView selectDateRelativeSize = (TextView) rootView.findViewById(R.id.selectDateRelativeSize);
            selectDateRelativeSize.setTextColor(Color.WHITE);

            TextView selectDateFormat = (TextView) rootView.findViewById(R.id.selectDateFormat);
            selectDateFormat.setTextColor(Color.WHITE);

        }else{

            TextView selectDateFont = (TextView) rootView.findViewById(R.id.selectDateFont);
            selectDateFont.setTextColor(Color.DKGRAY);

            TextView selectDateColor = (TextView) rootView.findViewById(R.id.selectDateColor);
            selectDateColor.setTextColor(Color.DKGRAY);

            TextView selectDateRelativeSize = (TextView) rootView.findViewById(R.id.selectDateRelativeSize);
            selectDateRelativeSize.setTextColor(Color.DKGRAY);

            TextView selectDateFormat = (TextView) rootView.findViewById(R.id.selectDateFormat);
            selectDateFormat.setTextColor(Color.DKGRAY);

        }
    }

    /**
     * Switches between two stored ratios: 1 becomes 2/3 ("Small") and anything below 1, such as
     * 2/3, becomes 1 ("Large"). A missing value counts as 1, so the first tap gives 2/3.
     */
    private void toggleRelativeSize() {
        float relativeSize = prefs.getFloat("SelectedDateToTimeWidth", 1f);
        String displayRelativeSize;
        if(relativeSize<1f){
            displayRelativeSize = "Large";
            relativeSize = 1f;
        }else{
            displayRelativeSize = "Small";
            relativeSize = 2f/3f;
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat("SelectedDateToTimeWidth", relativeSize);
        edit.apply();

        // The preview label is found through MainActivity.instance, not rootView.
        TextView relativeSizePreview = (TextView)MainActivity.instance.findViewById(R.id.selectDateRelativeSizePreview);
        relativeSizePreview.setText(displayRelativeSize);

        MainActivity.instance.updatePreview();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared first so a later tap can open a picker again, whichever dialog closed.
        TimeSettingsFragment.pickerOpen = false;

        // The dialog kind is told apart by runtime class name: a colour picker reloads the colour
        // and refreshes the clock preview, and any dialog whose class name ends in AlertDialog,
        // such as the format dialog below, reloads font and format.
        String dialogName = dialog.getClass().getName();

        if(dialogName.endsWith("ColorPickerDialog")){
            loadSelectedColor();
            MainActivity.instance.updatePreview();
        }else if(dialogName.endsWith("AlertDialog")){
            loadSelectedFont();
            loadSelectedFormat();
        }
        CmsManager.showInterstitial(getActivity(), getString(R.string.innerInterstitialId));
    }

    public void showDateFormatDialog(){
        // Set before the dialog is built so onClick opens no other picker until onDismiss clears
        // it.
        TimeSettingsFragment.pickerOpen = true;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        LinearLayout dateFormatLL = (LinearLayout)inflater.inflate(R.layout.layout_date_format_selection, null);

        ListView dateFormatList = (ListView)dateFormatLL.findViewById(R.id.all_date_formats);
        String[] dateFormats = getActivity().getResources().getStringArray(R.array.dateFormat);
        Date currentDate = new Date(System.currentTimeMillis());

        // Each pattern is rendered with the current date, so list position i matches format index
        // i in the array.
        ArrayList<String> formattedDateFormats = new ArrayList<String>();
        for(int i=0; i<dateFormats.length; i++){
            String dateText = (String)android.text.format.DateFormat.format(dateFormats[i], currentDate);
            formattedDateFormats.add(dateText);
        }

        ArrayAdapter<String> dateFormatAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, formattedDateFormats);

        dateFormatList.setAdapter(dateFormatAdapter);
        dateFormatList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        int selectedIndex = prefs.getInt("SelectedDateFormatIndex", 0);
        // Pre-checks the saved choice; the single-choice mode set above lets the list show one
        // checked row.
        dateFormatList.setItemChecked(selectedIndex, true);
        dateFormatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //CLICK
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("SelectedDateFormatIndex", position);
                edit.apply();

                MainActivity.instance.updatePreview();
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dateFormatLL);
        dateDialog = dialogBuilder.create();
        dateDialog.setOnDismissListener(this);
        dateDialog.setTitle(R.string.date_format);

        // The listener does nothing; the button only closes the dialog, which then runs onDismiss.
        dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dateDialog.show();

        // Place the dialog directly below the pager tab strip
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Starts from the shown window's own attributes so only gravity, y and height change.
        params.copyFrom(dateDialog.getWindow().getAttributes());
        params.gravity = Gravity.TOP;
        int[] location = new int[2];

        PagerTabStrip pagerTabStrip = (PagerTabStrip)getActivity().findViewById(R.id.pager_title_strip);
        int height = pagerTabStrip.getHeight();
        pagerTabStrip.getLocationOnScreen(location);
        // Top edge is the tab strip's screen top plus its height; for a strip at 200 with height
        // 60, y is 260.
        params.y = location[1] + height;
        // Fills from that top edge down to ClockRenderer.maxScreenSide; with 1920 and y of 260 the
        // height is 1660.
        params.height = ClockRenderer.maxScreenSide - params.y;

        dateDialog.getWindow().setAttributes(params);
    }

}
