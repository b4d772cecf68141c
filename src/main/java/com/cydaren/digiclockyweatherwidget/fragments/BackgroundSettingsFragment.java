/*
 * Shows every skin from SkinUnlockManager as a tile in a two-column table, with native ads slotted
 * between pairs of skins. Tapping an unlocked tile stores it as "CurrentBackground", outlines it,
 * refreshes the MainActivity preview and shows an interstitial. Tapping a locked tile offers a
 * rewarded video, records the skin as the pending unlock and keeps the tile in pendingView.
 * onSkinUnlocked later swaps that tile for a fresh one. Ads arrive through the NativeAdSlot
 * methods: they are stored in nativeAds, filled into one of adCount inflated views, and placed in
 * rows by rebuildSkinTable.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.DigitClockKING.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cydaren.digiclockyweatherwidget.MainActivity;
import com.cydaren.digiclockyweatherwidget.customComponents.AutoResizeTextView;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;
import com.cydaren.digiclockyweatherwidget.customComponents.NativeAdSlot;
import com.cydaren.digiclockyweatherwidget.skins.SkinUnlockManager;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.data.ads.NativeAd;

import java.util.ArrayList;

public class BackgroundSettingsFragment extends Fragment implements NativeAdSlot
{
    SharedPreferences prefs;
	/**
	 * A 1-based skin id matching the tags on the tiles, so skinViews[currentBackground - 1] is its
	 * tile.
	 */
	int currentBackground;
    View[] skinViews;
	View rootView;
	/**
	 * The locked tile the user last tapped, kept so restoreSkinView can replace it in place; null
	 * when nothing is pending.
	 */
	public View pendingView;
	TableLayout skinsTable;
	View[] adViews;
	SkinUnlockManager skinManager;
	/**
	 * Ads may be added before onCreateView runs; list positions map one-to-one to adViews slots.
	 */
	public ArrayList<NativeAd> nativeAds = new ArrayList<NativeAd>();
	/**
	 * Caps how many ads canAddNativeAd accepts and how many ad views are created.
	 */
	int adCount = 4;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
        prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        rootView = inflater.inflate(R.layout.fragment_background_settings, container, false);
        
        // create skin views
        skinManager = SkinUnlockManager.getInstance(getActivity());
        int numOfSkins = skinManager.getTotalSkins();
        skinViews = new View[numOfSkins];
        
        for(int index = 0; index < numOfSkins; index++)
        {
        	// createSkinView takes the 0-based index and tags the tile with index + 1.
        	skinViews[index] = createSkinView(index);
        }
        
        // Must come after all tiles exist, because it outlines skinViews[currentBackground - 1].
        refreshSelection();
        skinsTable = (TableLayout)rootView.findViewById(R.id.skinsTable);
        // One ad view per slot. Ads stored by addNativeAd before the view existed are filled below,
        // and slots with no ad or a null entry stay GONE.
        adViews = new View[adCount];
        // create native views
        for(int index = 0; index < adCount; index++)
        {
        	// Passing skinsTable as the parent with attach false gives the view table layout
        	// params without adding it; rebuildSkinTable adds it later.
        	adViews[index] = inflater.inflate(R.layout.layout_native_ad_square, skinsTable, false);
        }
        // prefill ad slots
        for(int index = 0; index < adViews.length; index++)
        {
        	// there is ads
        	if(nativeAds.size() > 0)
        	{
        		// and this is place for one
        		if(index < nativeAds.size())
        		{
        			// and also it's not null
        			if(nativeAds.get(index) != null)
        				fillAdSlot(index);
        			// null
        			else
        			{
        				adViews[index].setVisibility(View.GONE);
        			}
        		}
        		// no ad for this place
        		else
        		{
        			adViews[index].setVisibility(View.GONE);
        		}
        	}
        	// otherwise just turn the ad off
        	else
        	{
        		adViews[index].setVisibility(View.GONE);
        	}
		}
        
        // Needs skinsTable, skinViews and adViews to be ready, which the steps above ensure.
        rebuildSkinTable();
        
        return rootView;
	}
	
	public void onSkinUnlocked(int skinId)
	{
		if(pendingView == null)
		{
			if(skinsTable != null)
			{
				// Used when no tile was recorded, for example after the fragment was recreated.
				// The lookup checks each view before its children, so it returns the FrameLayout
				// tile rather than the inner ImageView that carries the same tag.
				pendingView = skinsTable.findViewWithTag(skinId);
			}
		}
		
		restoreSkinView();
	}
	
	public void restoreSkinView()
	{
		if(pendingView != null)
		{
			// restore skin view by replacing it with skinview
			int viewId = ((Integer)pendingView.getTag()) - 1;
			skinViews[viewId] = createSkinView(viewId);
			ViewGroup parent = ((ViewGroup)pendingView.getParent());
			int viewIndex = parent.indexOfChild(pendingView);
			parent.removeViewAt(viewIndex);
			// The new tile goes in at the old child index, so it keeps its place in the row.
			// Storing it in skinViews makes later rebuilds use it.
			parent.addView(skinViews[viewId], viewIndex);
			
			pendingView = null;
		}
	}
	
	public void rebuildSkinTable()
	{
		// delete all existing views 
		for(int index = 0, viewCount = skinsTable.getChildCount(); index < viewCount; index++)
		{
			if(skinsTable.getChildAt(index) instanceof TableRow)
			{
				TableRow oldRow = (TableRow)skinsTable.getChildAt(index);
				// Emptying each row detaches the skin and ad views. A view that still has a parent
				// cannot be added to the new rows.
				oldRow.removeAllViews();
			}
		}
		
		skinsTable.removeAllViews();
		// refill table
		int skinViewIndex = 0, adViewIndex = 0, numOfSkins = skinViews.length, numOfAds = nativeAds.size();
		// Counts the skin places left before an ad is due: two skins, then one ad, then two skins.
		// With 5 skins and 1 ad the rows are s0 s1 / a0 s2 / s3 s4. Since no ad is left when the
		// count hits zero, it resets to 2 without adding a view.
		int currentPlaceInLine = 2;
		
		// Rows are created only while skins remain, so an ad can only share a row with a skin or
		// close the last row.
		while(skinViewIndex < numOfSkins)
		{
			TableRow newRow = new TableRow(getActivity());
			newRow.setLayoutParams(new TableLayout.LayoutParams(
					ClockRenderer.minScreenSide,
					ClockRenderer.minScreenSide/2));
			
			while(newRow.getChildCount() < 2)
			{	
				if(skinViewIndex < numOfSkins)
				{
					// insert skin view
					if(currentPlaceInLine > 0)
					{
						newRow.addView(skinViews[skinViewIndex++]);
						currentPlaceInLine--;
						
					}
					// insert ad view
					else if(adViewIndex < numOfAds)
					{
						newRow.addView(adViews[adViewIndex++]);
						currentPlaceInLine = 2;
					}
					else
						currentPlaceInLine = 2;
				}
				// all skins are placed: an ad still waiting fills the row
				else if(adViewIndex < numOfAds)
					newRow.addView(adViews[adViewIndex++]);
				// if we have filled all skins and all ads we have to add background
				if((skinViewIndex >= numOfSkins) && (adViewIndex >= numOfAds) &&
						(newRow.getChildCount() < 2))
				{
					// An invisible half-width cell pads a row that would otherwise hold one tile.
					// With 3 skins and no ads, the second row becomes s2 plus a placeholder.
					View placeholder = new View(getActivity());
					placeholder.setLayoutParams(new TableRow.LayoutParams(
							ClockRenderer.minScreenSide/2, ClockRenderer.minScreenSide/2));
					placeholder.setVisibility(View.INVISIBLE);
					newRow.addView(placeholder);
				}
			}
			
			skinsTable.addView(newRow);
		}
	}
	
	public void fillAdSlot(int id)
	{
		NativeAd nativeAd = nativeAds.get(id);
		
		// Every slot uses the same ids because each ad view is a separate inflation of the same
		// layout.
		int containerId = R.id.nativeAdContainer1R;
		int imageId = R.id.nativeAd1I;
		int titleId = R.id.nativeTitle1T;
		int getId = R.id.nativeGet1T;



		RelativeLayout container = (RelativeLayout)adViews[id].findViewById(containerId);
		// Sized as a square of half the smaller screen side, so it fills one of the two columns.
		container.setLayoutParams(new TableRow.LayoutParams(
				ClockRenderer.minScreenSide/2, ClockRenderer.minScreenSide/2));
		container.setVisibility(View.VISIBLE);

		ImageView icon = (ImageView)container.findViewById(imageId);

		try
		{
			// Image loading failures are only logged; the title and button text are still filled.
			ImageLoader.getInstance().displayImage(nativeAd.getIconUrl(), icon);
		}
		catch(Exception e)
		{
			Log.i("BgSettingsSectFrag", "Greska pri ucitavanju nativa ad slicice!");
		}

		AutoResizeTextView title = (AutoResizeTextView)container.findViewById(titleId);
		title.setText(nativeAd.getTitle());
		AutoResizeTextView get = (AutoResizeTextView)container.findViewById(getId);
		get.setText(nativeAd.getButtonText());

		nativeAd.registerView(getActivity(), container);

		View mustView = nativeAd.getAttributionView(getActivity());
		LinearLayout ll = (LinearLayout) container.findViewById(R.id.llMustViewAdTextHolder);
		// add must view
		if(mustView != null)
		{
			// The attribution view goes in at index 0 of the holder, ahead of its existing
			// children.
			ll.addView(mustView,0);
		}
		adViews[id].setVisibility(View.VISIBLE);
	}
	
	View createSkinView(int id)
	{
		// Converts the 0-based index to the 1-based id used for drawable names, tags and unlock
		// checks. For example, index 4 becomes id 5, which loads "skin5icon" instead of "skin5".
		++id;
		String skinName = "skin" + id;
		
		if(id == 5)
			skinName += "icon";
		
		int resourceId = getResources().getIdentifier(skinName, "drawable", getActivity().getPackageName());
        
		View newSkin;
		ImageView skinImageView;
		// skin is unlocked create default image, skins 
		// and allow to change them
		if(skinManager.isUnlocked(id))
		{
			// Unlocked tile: a single ImageView tagged with the id, spanning the full min side in
			// width and half of it in height.
			newSkin = skinImageView = new ImageView(getActivity());
			skinImageView.setBackgroundResource(android.R.color.transparent);
			skinImageView.setImageResource(resourceId);
	        skinImageView.setScaleType(ScaleType.FIT_START);
	        skinImageView.setAdjustViewBounds(true);
	        skinImageView.setTag(id);
	        
	        int pad = (int)(10*ClockRenderer.displayDensity);
	        skinImageView.setPadding(pad, pad, pad, pad);
	        skinImageView.setLayoutParams(new TableRow.LayoutParams(
					ClockRenderer.minScreenSide,
					ClockRenderer.minScreenSide/2));
	        // regular click functionality
	        skinImageView.setOnClickListener(new OnClickListener() 
	        {
				
				@Override
				public void onClick(View v) 
				{
					// update skin
					int specificBackground = (Integer)v.getTag();
					// check if there was any changes
					if(specificBackground != currentBackground)
					{
						// Only a change of skin saves the preference, outlines the new tile,
						// refreshes the preview and shows the interstitial.
						selectSkin(specificBackground);
						// inner interstitial ad
						
						CmsManager.showInterstitial(getActivity(), getString(R.string.innerInterstitialId));
					}
				}
			});
		}
		else
		{
			// we have to create frame layout container 
			// to add lock on top of skin image view
			FrameLayout layout = new FrameLayout(getActivity());
			layout.setBackgroundColor(Color.TRANSPARENT);
			
			// Locked tile: a FrameLayout stacking the skin image and a lock icon. The layout and
			// the inner image both carry the id tag.
			layout.setTag(id);
			newSkin = layout;
			layout.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							ClockRenderer.minScreenSide/2));

			skinImageView = new ImageView(getActivity());
			int pad = (int)(10*ClockRenderer.displayDensity);
			skinImageView.setPadding(pad, pad, pad, pad);
			skinImageView.setTag(id);
			skinImageView.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.MATCH_PARENT,
					ClockRenderer.minScreenSide/2));
			
	        skinImageView.setBackgroundResource(android.R.color.transparent);
	        skinImageView.setImageResource(resourceId);
	        skinImageView.setScaleType(ScaleType.FIT_START);
	        skinImageView.setAdjustViewBounds(true);
	        layout.addView(skinImageView);
	        
	        ImageView lock = new ImageView(getActivity());
			
			pad = (int)(2*ClockRenderer.displayDensity);
			lock.setPadding(pad, pad, pad, pad);
			lock.setScaleType(ScaleType.FIT_CENTER);
			lock.setImageResource(R.drawable.zakljucana_bg);
			
			layout.addView(lock);
			
			layout.setOnClickListener(new OnClickListener() 
	        {
				
				@Override
				public void onClick(View v) 
				{
					// store pending unlock
					showUnlockDialog(getActivity());
					// The tapped view is remembered so that onSkinUnlocked can replace it once the
					// video grants the unlock.
					skinManager.setPendingUnlock((Integer)v.getTag());
					pendingView = v;
				}
			});
		}
		
		return newSkin;
	}
	
	/**
	 * Clears every outline first, then outlines the saved skin, which defaults to id 1.
	 */
	void refreshSelection()
	{
		clearSelection();
		
		// get selection
		currentBackground = prefs.getInt("CurrentBackground", 1);
		// apply selection background
		skinViews[currentBackground - 1].setBackgroundResource(R.drawable.example_layout_outline);
	}

	void clearSelection()
	{
		// remove background on others
		for(View item : skinViews)
		{
			if(item != null)
			{
				// Resource id 0 removes the background drawable.
				item.setBackgroundResource(0);
			}
		}
	}
	
	void selectSkin(int id)
	{
		// update settings
		Editor ed = prefs.edit();
		// set background
		ed.putInt("CurrentBackground", id);
		// apply() updates the in-memory preferences at once, so refreshSelection reads the new id
		// back even though the disk write is asynchronous.
		ed.apply();
		
		// refresh selection
		refreshSelection();
		
		// refresh preview
		MainActivity.instance.updatePreview();
	}
	
	/**
	 * A notice with a single button that only dismisses it.
	 */
	void showLockedDialog()
	{
		new AlertDialog.Builder(getActivity())
	    .setTitle(getString(R.string.alert_title_notice))
	    .setMessage(getString(R.string.alert_message_background_locked))
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        }
	     })
	     .setCancelable(false)
	     .setIcon(R.drawable.ic_launcher)
	     .show();
	
	}
	/**
	 * Not cancelable, so the user must choose. Yes tries the rewarded video and falls back to the
	 * locked notice when none is available; no asks MainActivity to hide the system UI again.
	 */
	private void showUnlockDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.alert_title_notice))
				.setMessage(context.getString(R.string.alert_text_watch_video_to_unlock))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// show rewarded video, or tell the user it is not available
						if (!CmsManager.showAdIfAvailable(context, context.getString(R.string.rewardId))) {
							// Shown when showAdIfAvailable returns false.
							showLockedDialog();
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) getActivity()).hideSystemUi();
					}
				})
				.setCancelable(false)
				.setIcon(R.drawable.ic_launcher)
				.show();
	}

	/**
	 * With adCount 4, this returns false once four ads are stored.
	 */
	@Override
	public boolean canAddNativeAd() 
	{
		return nativeAds.size() < adCount;
	}
	@Override
	public void addNativeAd(NativeAd nativeAd) 
	{
		// Before onCreateView the ad is only stored, and the prefill loop there fills its slot
		// later.
		nativeAds.add(nativeAd);
		
		if(rootView != null)
		{
			int id = nativeAds.size() - 1;
			// The slot is filled and made visible but not put into a row; refreshAds must rebuild
			// the table to place it.
			if(id < adViews.length)
				fillAdSlot(id);
		}
	}
	public void refreshAds() 
	{
		if(rootView != null)
		{
			rebuildSkinTable();
		}
	}


}
