/*
 * Settings page for choosing one of four clock layouts from tappable preview images, with one
 * native ad slot. Each preview carries its layout number as a string tag; a tap shows an
 * interstitial and, if the number differs from the current choice, saves it under
 * "SelectedLayout", moves the outline to that preview and refreshes the main clock preview. An ad
 * handed in before the view exists is stored and drawn in onCreateView; one that arrives later is
 * drawn at once.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.DigitClockKING.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cydaren.digiclockyweatherwidget.MainActivity;
import com.cydaren.digiclockyweatherwidget.customComponents.AutoResizeTextView;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;
import com.cydaren.digiclockyweatherwidget.customComponents.NativeAdSlot;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.data.ads.NativeAd;

import java.util.ArrayList;

public class LayoutsSettingsFragment extends Fragment implements NativeAdSlot{

    View rootView;
    int selectedLayout;

    SharedPreferences prefs;

    /**
     * Indexed by layout number 1 to 4, so slot 0 stays null; loops over the array must skip nulls.
     */
    final ImageView[] exampleLayouts = new ImageView[5];

    View[] nativeAdViews;
    public ArrayList<NativeAd> nativeAds = new ArrayList<NativeAd>();
    /**
     * With one ad slot, canAddNativeAd turns false once a single ad is held.
     */
    int maxNativeAds = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        rootView = inflater.inflate(R.layout.fragment_layout_settings, container, false);

        exampleLayouts[1] = setupExampleView(R.id.exampleLayout1);
        exampleLayouts[2] = setupExampleView(R.id.exampleLayout2);
        exampleLayouts[3] = setupExampleView(R.id.exampleLayout3);
        exampleLayouts[4] = setupExampleView(R.id.exampleLayout4);

        loadSelectedLayout();

        // A single slot view; any ad beyond index 0 would be kept but not drawn.
        nativeAdViews = new View[1];
        nativeAdViews[0] = rootView.findViewById(R.id.nativeAdContainer);

        for(int i = 0; i < nativeAdViews.length; i++){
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
        return nativeAds.size()<maxNativeAds;
    }
    @Override
    public void addNativeAd(NativeAd nativeAd) {
        nativeAds.add(nativeAd);

        if(rootView!=null){
            int i = nativeAds.size()-1;
            if(i<nativeAdViews.length){
                showNativeAd(i);
            }
        }
    }
    public void showNativeAd(int i){
        NativeAd nativeAd = nativeAds.get(i);
        // The ad row root is looked up inside the container, and that inner layout is what gets
        // registered with the ad.
        LinearLayout ll = (LinearLayout)nativeAdViews[i].findViewById(R.id.llNativeItemRoot);

        ImageView nativeAdI = (ImageView)ll.findViewById(R.id.imgNativeAd);
        try{
            // Loads the ad's large image rather than an icon; a failure is only logged so the text
            // and click registration still happen.
            ImageLoader.getInstance().displayImage(nativeAd.getImageUrl(),nativeAdI);
        }catch (Exception ex){
            Log.i("LayoutsSectFrag","Greska pri ucitavanju nativa ad slike!");
        }

        AutoResizeTextView nativeTitle = (AutoResizeTextView)ll.findViewById(R.id.txtNativeAdTitle);
        nativeTitle.setText(nativeAd.getTitle());
        AutoResizeTextView nativeGet = (AutoResizeTextView)ll.findViewById(R.id.txtNativeAdButtonTitle);
        nativeGet.setText(nativeAd.getButtonText());

        nativeAd.registerView(getActivity(), ll);

        View mustView = nativeAd.getAttributionView(getActivity());
        LinearLayout llMustViewAdTextHolder = (LinearLayout)ll.findViewById(R.id.llMustViewAdTextHolder);
        if(mustView!=null){
            llMustViewAdTextHolder.addView(mustView, 0);
        }

        nativeAdViews[i].setVisibility(View.VISIBLE);
    }

    ImageView setupExampleView(int id){
        ImageView exampleView = (ImageView)rootView.findViewById(id);
        // Width is the short screen side and height half of it minus root padding; with 1080 and
        // padding 20 on each side the height is 520.
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                ClockRenderer.minScreenSide,
                (ClockRenderer.minScreenSide-rootView.getPaddingLeft()-rootView.getPaddingRight())/2
        );
        exampleView.setLayoutParams(params);
        exampleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //LAYOUT SELECTED
                CmsManager.showInterstitial(getActivity(), getString(R.string.innerInterstitialId));
                // The view's tag must be a string holding its layout number, for example "3"; the
                // interstitial shows even when the tapped layout is already selected.
                int layoutIndex = Integer.parseInt((String)v.getTag());
                if(layoutIndex!=selectedLayout){
                    selectLayout(layoutIndex);
                }
            }
        });
        return exampleView;
    }

    /**
     * Clears every outline before drawing one, so only the saved layout is highlighted; layout 1
     * is used when nothing is saved.
     */
    void loadSelectedLayout(){
        clearLayoutHighlights();
        selectedLayout = prefs.getInt("SelectedLayout", 1);
        exampleLayouts[selectedLayout].setBackgroundResource(R.drawable.example_layout_outline);
    }

    void clearLayoutHighlights(){
        for(ImageView v : exampleLayouts){
            if(v!=null){
                v.setBackgroundResource(0);
            }
        }
    }

    /**
     * Saves first, because loadSelectedLayout reads the index back from preferences to choose
     * which preview to outline.
     */
    void selectLayout(int layoutIndex){
        //SET LAYOUT
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("SelectedLayout", layoutIndex);
        edit.apply();

        //HIGHLIGHT CURRENT SELECTION
        loadSelectedLayout();

        //UPDATE PREVIEW
        MainActivity.instance.updatePreview();
    }
}
