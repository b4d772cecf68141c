/*
 * Builds the weather settings page and keeps its choices in the "AppPrefs" SharedPreferences: an
 * on/off toggle, temperature scale, refresh interval, location, font and color. Each row opens its
 * picker only while weather is on and TimeSettingsFragment.pickerOpen is false; the dialogs here
 * set that flag when opened, and onDismiss clears it, refreshes a preview and shows an
 * interstitial. Location search writes a "WeatherOperation" code and builds a WeatherManager,
 * while showLocationList reads results cached in prefs by saveSearchResults, polling every 500 ms
 * while none are there. Up to three native ads are buffered in nativeAds and bound to fixed slots
 * whenever the view exists.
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
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.DigitClockKING.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cydaren.digiclockyweatherwidget.MainActivity;
import com.cydaren.digiclockyweatherwidget.model.LocationResult;
import com.cydaren.digiclockyweatherwidget.customComponents.AutoResizeTextView;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;
import com.cydaren.digiclockyweatherwidget.customComponents.NativeAdSlot;
import com.cydaren.digiclockyweatherwidget.helpers.ApiRequest;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherManager;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.data.ads.NativeAd;

import java.util.ArrayList;

public class WeatherSettingsFragment extends Fragment implements DialogInterface.OnDismissListener, NativeAdSlot {
	/**
	 * Null until onCreateView runs; addNativeAd checks it to decide whether an ad can be bound
	 * right away or only stored.
	 */
	View rootView;
	SharedPreferences prefs;
	/**
	 * Slot views for the ads, indexed the same way as nativeAds, so ad i always goes into slot i.
	 */
	View[] nativeAdViews;
	
	//weather settings
	static boolean weatherEnabled = true;
	int weatherColor;
	ProgressBar progressBar;
	TextView selectedLocation;
	
	/**
	 * Kept in fields so the row click handlers inside each dialog can dismiss the dialog that
	 * holds them.
	 */
	public AlertDialog locationDialog, temperatureDialog, updateIntervalDialog;

	/**
	 * Both are replaced each time showLocationDialog inflates a new layout; searchLocations,
	 * showLocationList and selectLocation use them, so those may only run after the location
	 * dialog has been opened.
	 */
	LinearLayout locationListContainer;
	EditText locationEditText;

	/**
	 * Ads can arrive through NativeAdSlot before the view exists; an ad's position in this list is
	 * the slot it will occupy.
	 */
	public ArrayList<NativeAd> nativeAds = new ArrayList<NativeAd>();
	/**
	 * Matches the three slot ids looked up in onCreateView.
	 */
	int nativeAdCount = 3;

	/**
	 * Bound to the thread that runs onCreateView; used to defer work and to repeat location
	 * searches.
	 */
	Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_weather_settings, container, false);
		prefs = getActivity().getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);
		handler = new Handler();

		// The checkbox starts from the saved value, defaulting to on when nothing is stored.
		weatherEnabled = prefs.getBoolean("IsWeatherEnabled", true);
		((CheckBox)rootView.findViewById(R.id.toggleWeather)).setChecked(weatherEnabled);
		rootView.findViewById(R.id.toggleWeatherContainer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click lands on the container row, so the checkbox is flipped here by hand;
				// its new state goes to the static field and to prefs before refreshTextColors
				// reads prefs back.
				CheckBox weatherCheckbox = ((CheckBox)getActivity().findViewById(R.id.toggleWeather));
				weatherCheckbox.setChecked(!weatherCheckbox.isChecked());
				weatherEnabled = weatherCheckbox.isChecked();
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("IsWeatherEnabled", weatherEnabled);
				edit.apply();
				// An interstitial is requested on every toggle, whichever way it goes.
				CmsManager.showInterstitial(getActivity(), getString(R.string.innerInterstitialId));
				refreshTextColors();
			}
		});
		rootView.findViewById(R.id.selectTemperatureFormatContainer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(weatherEnabled && TimeSettingsFragment.pickerOpen==false)
					showTemperatureDialog();
			}
		});
		// Labels and previews are filled from prefs once at creation; after that the dialogs and
		// onDismiss keep them current.
		updateTemperatureLabel();

		rootView.findViewById(R.id.selectUpdateIntervalContainer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(weatherEnabled && TimeSettingsFragment.pickerOpen==false)
					showUpdateIntervalDialog();
			}
		});
		updateIntervalLabel();
		rootView.findViewById(R.id.selectLocationContainer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(weatherEnabled && TimeSettingsFragment.pickerOpen==false)
					showLocationDialog();
			}
		});
		rootView.findViewById(R.id.selectWeatherFontLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Font and color pickers are shared static helpers on TimeSettingsFragment, given
				// the pager adapter's sectionSix.
				if(weatherEnabled && TimeSettingsFragment.pickerOpen==false)
					TimeSettingsFragment.showFontDialog(MainActivity.instance.getPagerAdapter().sectionSix);
			}
		});
		updateWeatherFontPreview();

		rootView.findViewById(R.id.selectWeatherColorLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(weatherEnabled && TimeSettingsFragment.pickerOpen==false)
					TimeSettingsFragment.showColorDialog(MainActivity.instance.getPagerAdapter().sectionSix);
			}
		});
		updateColorPreview();
		
		selectedLocation =(TextView) rootView.findViewById(R.id.selectedLocation);
		// Caps the location label at half the shorter screen side so a long name cannot widen the
		// row.
		selectedLocation.setMaxWidth(ClockRenderer.minScreenSide/2);
		// "-" shows until a location has been chosen.
		selectedLocation.setText(prefs.getString("LocationName", "-"));
		refreshTextColors();

		nativeAdViews = new View[nativeAdCount];
		nativeAdViews[0] = rootView.findViewById(R.id.nativeAd1);
		nativeAdViews[1] = rootView.findViewById(R.id.nativeAd2);
		nativeAdViews[2] = rootView.findViewById(R.id.nativeAd3);
		
		// Ads that arrived before the view existed are bound now and empty slots are hidden; with
		// two buffered ads, slots 0 and 1 show and slot 2 is GONE.
		for(int i=0; i<nativeAdViews.length; i++){
			if (nativeAds.size()>0 && i < nativeAds.size() && nativeAds.get(i)!=null) {
				showNativeAd(i);
			} else {
				nativeAdViews[i].setVisibility(View.GONE);
			}
		}

		return rootView;
	}


	@Override
	public boolean canAddNativeAd() {
		// Accepts at most three ads, one per slot.
		return nativeAds.size()<nativeAdCount;
	}


	@Override
	public void addNativeAd(NativeAd nativeAd) {
		// The ad is always stored; it is bound only when the view exists and its index still fits
		// a slot, otherwise onCreateView binds it later.
		nativeAds.add(nativeAd);

		if (rootView!=null) {
			int lastIndex = nativeAds.size()-1;
			if(lastIndex<nativeAdViews.length){
				showNativeAd(lastIndex);
			}
		}
	}
	

	/**
	 * Precondition: index is below both nativeAds.size() and three. Icon loading goes through
	 * Universal Image Loader and any exception is only logged; the slot layout is registered with
	 * the ad, and an attribution view, if the ad returns one, is inserted first in its holder.
	 */
	public void showNativeAd(int index) {
		NativeAd nativeAd = nativeAds.get(index);
		RelativeLayout adLayout = (RelativeLayout)nativeAdViews[index];
		
		ImageView iconIV = (ImageView)adLayout.findViewById(R.id.nativeAdI);
		try {
			ImageLoader.getInstance().displayImage(nativeAd.getIconUrl(), iconIV);
		} catch (Exception e){
			Log.i("WeatherSettingsSectFrag","Greska pri ucitavanju nativa ad slicice!");
		}
		AutoResizeTextView titleT = (AutoResizeTextView)adLayout.findViewById(R.id.nativeTitleT);
		titleT.setText(nativeAd.getTitle());
		AutoResizeTextView getT = (AutoResizeTextView)adLayout.findViewById(R.id.nativeGetT);
		getT.setText(nativeAd.getButtonText());
		nativeAd.registerView(getActivity(), adLayout);
		View mustView = nativeAd.getAttributionView(getActivity());
		LinearLayout mustViewHolder = (LinearLayout)adLayout.findViewById(R.id.llMustViewAdTextHolder);
		if(mustView!=null)mustViewHolder.addView(mustView,0);
		adLayout.setVisibility(View.VISIBLE);
	}


	public void refreshTextColors() {
		// Reads prefs rather than the static field, so the colors follow the saved value; white
		// marks the rows as active, dark gray as disabled.
		if(prefs.getBoolean("IsWeatherEnabled", true)==true){
			((TextView)rootView.findViewById(R.id.selectLocation)).setTextColor(Color.WHITE);
			((TextView)rootView.findViewById(R.id.selectUpdateInterval)).setTextColor(Color.WHITE);
			((TextView)rootView.findViewById(R.id.selectWeatherFont)).setTextColor(Color.WHITE);
			((TextView)rootView.findViewById(R.id.selectWeatherColor)).setTextColor(Color.WHITE);
			((TextView)rootView.findViewById(R.id.selectTemperatureFormat)).setTextColor(Color.WHITE);
		}
		else{
			((TextView)rootView.findViewById(R.id.selectLocation)).setTextColor(Color.DKGRAY);
			((TextView)rootView.findViewById(R.id.selectUpdateInterval)).setTextColor(Color.DKGRAY);
			((TextView)rootView.findViewById(R.id.selectWeatherFont)).setTextColor(Color.DKGRAY);
			((TextView)rootView.findViewById(R.id.selectWeatherColor)).setTextColor(Color.DKGRAY);
			((TextView)rootView.findViewById(R.id.selectTemperatureFormat)).setTextColor(Color.DKGRAY);
		}
		// Every recolor also asks the activity to redraw its preview.
		MainActivity.instance.updatePreview();
	}
	
	
	/**
	 * Keeps picked locations as comma-separated ids in "MyLocationsIdsList", newest first, with
	 * each name under "MyLocation<id>". New id 12 with list "5,7" gives "12,5,7"; an empty list
	 * gives just "12".
	 */
	public void saveLocation(int locationID, String name) {
		String myLocations = prefs.getString("MyLocationsIdsList", "");
		String stringLocationId = Integer.toString(locationID);
		// Wrapping both sides in commas forces a whole-id match, so id 2 is not found inside "12".
		// The index is in the wrapped string, which is one character ahead, so in myLocations it
		// lands on the comma before the id, or 0 when the id is first.
		int index = ("," + myLocations + ",").indexOf("," + stringLocationId + ",");
		StringBuilder newLocationsIds = new StringBuilder("");
		newLocationsIds.append(locationID);
		SharedPreferences.Editor edit = prefs.edit();
		if(index<0){
			//location is not saved
			if(myLocations.length()>0)
			{
				newLocationsIds.append(",");
				newLocationsIds.append(myLocations);
			}
			edit.putString("MyLocation"+stringLocationId, name);
		} else {
			//location is already saved, move it to the front of the list
			newLocationsIds.append(",");
			newLocationsIds.append(myLocations.substring(0, index));
			newLocationsIds.append(myLocations.substring(index+stringLocationId.length()));
		}
		edit.putString("MyLocationsIdsList", newLocationsIds.toString());
		edit.apply();
	}
	
	
	public void selectLocation(int locationID, String name){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard opened by the search field; locationEditText must already be set by
		// showLocationDialog.
		imm.hideSoftInputFromWindow(locationEditText.getWindowToken(), 0);
		
		// Set before the WeatherManager below is built.
		WeatherManager.forceRefresh = true;
		
		SharedPreferences.Editor edit = prefs.edit();
		//save selected location info
		edit.putInt("LocationID", locationID);
		edit.putString("LocationName", name	);
		//update the temperature on the home screen
		edit.putInt("WeatherOperation", 1);
		edit.apply();
		// The activity is passed both as Context and as MainActivity; the new instance is not
		// kept.
		new WeatherManager(getActivity(), (MainActivity) getActivity());
	}
	
	
	public void showLocationDialog(){
		handler.post(new Runnable() {
			public void run() {
				ApiRequest apiRequest = new ApiRequest();
				apiRequest.isAvailable();
			}
		});
		// Set before the dialog is shown so the other rows ignore taps until onDismiss clears it.
		TimeSettingsFragment.pickerOpen = true;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_location_selection, null);
		
		locationListContainer = (LinearLayout)layout.findViewById(R.id.locationListContainer);
		
		locationEditText = (EditText)layout.findViewById(R.id.locationEditText);
		locationEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable search) {
				// Runs after every edit: no network shows a message, otherwise the text either
				// renders from prefs or triggers a lookup.
				String searchString = search.toString();
				boolean networkAvailable = WeatherManager.isNetworkAvailable(getActivity());
				if(networkAvailable == false){
					TextView tw = new TextView(getActivity());
					tw.setTextSize(25);
					tw.setPadding(10, 10, 10, 10);
					tw.setText("--- No network ---");
					
					locationListContainer.removeAllViews();
					locationListContainer.addView(tw);
				} else {
					// Short input or an already cached query renders without a request; one or two
					// characters end up as an empty list, because showLocationList has no branch
					// for that length.
					if (searchString.length()<3 || prefs.contains("SEARCH_STRING_" + searchString)){
						searchLocations();
					}
					else{
						// savedLocation carries the query to WeatherManager; the progress bar
						// stays until a later searchLocations call clears the container.
						WeatherManager.savedLocation = searchString;
						progressBar = new ProgressBar(getActivity());
						progressBar.setVisibility(View.VISIBLE);
						locationListContainer.removeAllViews();
						locationListContainer.addView(progressBar);
						//get location list
						SharedPreferences.Editor edit = prefs.edit();
						// Code 2 marks a location lookup rather than a weather update.
						edit.putInt("WeatherOperation", 2);
						edit.apply();
						new WeatherManager(getActivity(), (MainActivity) getActivity());
					}
				}		
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}
			
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		locationDialog = builder.create();
		// Cancel, a row tap or a tap outside all end in onDismiss, which clears pickerOpen.
		locationDialog.setOnDismissListener(this);
		locationDialog.setTitle(R.string.weather_location);
		locationDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		locationDialog.show();
		
		// The field is empty at first, so the dialog opens on the saved locations list.
		searchLocations();
	}
	
	
	public void searchLocations(){
		
		// Reads the field at call time, so delayed retries use whatever has been typed by then.
		Editable search = locationEditText.getText();
		if (search!=null){
			showLocationList(search.toString());
		}
	}
	
	
	public void showLocationList(String filter){
		
		// Every render writes 1 back, so a pending code 2 only stands until the next list render.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("WeatherOperation", 1);
		edit.apply();
		locationListContainer.removeAllViews();
		if (filter.length()==0) {
			String savedLocations = prefs.getString("MyLocationsIdsList", "");
			String[] locationsArray = savedLocations.split(",");
			for (String location : locationsArray) {
				TextView tw = new TextView(getActivity());
				tw.setTextSize(25);
				tw.setPadding(10, 10, 10, 10);
				// Skips empty segments, such as the single "" that split gives for an empty list.
				if(location==null || location.length()==0) continue;
				int locId = Integer.parseInt(location);
				tw.setText(prefs.getString("MyLocation"+locId, ""));
				// The id is stored as an Integer tag and cast back on click.
				tw.setTag(locId);
				tw.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						TextView tw = (TextView)v;
						selectedLocation.setText(tw.getText());
						// Saving first moves the picked location to the front of the saved list;
						// selectLocation then stores it as current and requests weather.
						saveLocation((int)tw.getTag(), tw.getText().toString());
						selectLocation((int)tw.getTag(), tw.getText().toString());					
						locationDialog.dismiss();
					}
				});
				locationListContainer.addView(tw);
			}
		} else if(filter.length()>=3){
			// Reads only cached results; no request is made from here.
			LocationResult listResult = loadSearchResults(getActivity(), filter);
			// loadSearchResults never returns null, and for an uncached query it returns one null
			// entry, so the locations[0] check is what detects a miss.
			if(listResult!=null && listResult.locations.length!=0 && listResult.locations[0]!=null){
				for(LocationResult.LocationEntry e: listResult.locations){
					TextView tw = new TextView(getActivity());
					tw.setTextSize(25);
					tw.setPadding(10, 10, 10, 10);
					tw.setText(e.getName());
					tw.setTag(e.getId());
					tw.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							TextView tw = (TextView)v;
							selectedLocation.setText(tw.getText());
							saveLocation((int)tw.getTag(), tw.getText().toString());
							selectLocation((int)tw.getTag(), tw.getText().toString());					
							locationDialog.dismiss();
						}
					});
					locationListContainer.addView(tw);
				}
			} else {
				ApiRequest apiRequest = new ApiRequest();
				boolean serviceAvailable = apiRequest.isAvailable();
				String message = "--- No results ---";
				if (serviceAvailable==false){
					message = "- Weather unavailable -";
				}
				TextView tw = new TextView(getActivity());
				tw.setTextSize(25);
				tw.setPadding(10, 10, 10, 10);
				tw.setText(message);
				locationListContainer.addView(tw);
				//results may still be on the way, check again shortly
				if (serviceAvailable==true){
					handler.postDelayed(new Runnable() {
						public void run() {
							searchLocations();
						}
					}, 500);
					
				}
			}
		}
	}
	
	
	/**
	 * Static so any Context holder can store results. Ids are comma-joined under
	 * "SEARCH_STRING_<query>" and each name goes under "LOCATION_ID_<id>", so ids 3 and 9 store
	 * "3,9". An empty result stores "", which afterTextChanged still counts as cached.
	 */
	public static void saveSearchResults(Context c, LocationResult result) {
		SharedPreferences.Editor edit = c.getSharedPreferences("AppPrefs",Context.MODE_PRIVATE).edit();
		StringBuilder stringBuilder = new StringBuilder("");
		for(int i=0; i<result.locations.length; i++) {
			if(i>0) stringBuilder.append(",");
			stringBuilder.append(String.valueOf(result.locations[i].getId()));
			edit.putString("LOCATION_ID_" + String.valueOf(result.locations[i].getId()), result.locations[i].getName());
		}
		edit.putString("SEARCH_STRING_" + result.query, stringBuilder.toString());
		edit.apply();
	}
	
	
	/**
	 * Inverse of saveSearchResults: "3,9" yields two entries with names read back from their keys.
	 * A missing key reads as "", split gives [""], and the loop breaks at once, leaving a one-slot
	 * array holding null.
	 */
	public static LocationResult loadSearchResults(Context c, String searchString){
		SharedPreferences prefs = c.getSharedPreferences("AppPrefs",Context.MODE_PRIVATE);
		String idsString = prefs.getString("SEARCH_STRING_" + searchString, "");

		String[] ids = idsString.split(","); 
		LocationResult result = new LocationResult();
		result.query = searchString;
		result.locations = new LocationResult.LocationEntry[ids.length];
		for (int i = 0; i<ids.length; i++){
			if(ids[i].length()==0)break;
			LocationResult.LocationEntry entry = result.new LocationEntry();
			entry.setId(Integer.parseInt(ids[i]));
			entry.setName(prefs.getString("LOCATION_ID_" + ids[i], ""));
			result.locations[i] = entry;
		}
		return result;
	}


	public void showTemperatureDialog(){
		TimeSettingsFragment.pickerOpen = true;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_temperature_format_selection, null);
		
		((RelativeLayout)layout.findViewById(R.id.selectCelsius)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only acts when the scale changes; picking the current scale just closes the
				// dialog.
				if(prefs.getString("TemperatureScale", "").equalsIgnoreCase("C")==false) {
				    String currentString = "--°C";
					// -100 means no stored reading; only non-negative values are converted with
					// WeatherManager.celsiusFromKelvin and rounded to whole degrees, otherwise
					// "--°C" is stored.
					float currentTemperature = prefs.getFloat("TemperatureValueFloat", -100f);
					if (currentTemperature>=0){
						float currentTempCelsius = WeatherManager.celsiusFromKelvin(currentTemperature);
						try{
							currentString = String.valueOf(Math.round(currentTempCelsius)) + "°C";
						} catch (Exception e) {
							Log.i("WeatherSettingsSectFrag","WeatherSettings - greska u konverziji Fahrenheit u Celsius ");
						}
					}
					
					if(currentString.endsWith("°F"))currentString = currentString.substring(0, currentString.length()-"°F".length()) + "°C";
					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("TemperatureValueString", currentString);
					edit.putString("TemperatureScale", "C");
					edit.apply();
					updateTemperatureLabel();
				}
				temperatureDialog.dismiss();
			}
		});
		((RelativeLayout)layout.findViewById(R.id.selectFahrenheit)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(prefs.getString("TemperatureScale", "").equalsIgnoreCase("F")==false) {
					// Starts as "--°C" like the Celsius branch; with no reading the suffix rewrite
					// below turns it into "--°F".
					String currentString = "--°C";
					float currentTemperature = prefs.getFloat("TemperatureValueFloat", -100f);
					if (currentTemperature>=0){
						float currentTempFahrenheit = WeatherManager.fahrenheitFromKelvin(currentTemperature);
						try{
							currentString = String.valueOf(Math.round(currentTempFahrenheit)) + "°F";
						} catch (Exception e) {
							Log.i("WeatherSettingsSectFrag","WeatherSettings - greska u konverziji Celsius u Fahrenheit ");
						}
					}
					
					if(currentString.endsWith("°C"))currentString = currentString.substring(0, currentString.length()-"°C".length()) + "°F";
					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("TemperatureValueString", currentString);
					edit.putString("TemperatureScale", "F");
					edit.apply();
					updateTemperatureLabel();
				}
				temperatureDialog.dismiss();
			}
		});
		
		// Any stored scale other than F, including none, checks Celsius, the same rule
		// updateTemperatureLabel uses.
		if(prefs.getString("TemperatureScale", "").equalsIgnoreCase("F")) {
			((RadioButton)layout.findViewById(R.id.selectCelsiusRadioButton)).setChecked(false);
			((RadioButton)layout.findViewById(R.id.selectFahrenheitRadioButton)).setChecked(true);			
		} else {
			((RadioButton)layout.findViewById(R.id.selectCelsiusRadioButton)).setChecked(true);
			((RadioButton)layout.findViewById(R.id.selectFahrenheitRadioButton)).setChecked(false);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		temperatureDialog = builder.create();
		temperatureDialog.setOnDismissListener(this);
		temperatureDialog.setTitle(R.string.temperature_format);
		temperatureDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		temperatureDialog.show();
	}
	
	
	public void showUpdateIntervalDialog(){
		TimeSettingsFragment.pickerOpen = true;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_update_interval_selection, null);
		
		((RelativeLayout)layout.findViewById(R.id.selectUpdateNow)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Requests an update only when a positive location id is stored; the default -1
				// means none has been chosen. WeatherOperation is left at whatever value was last
				// written.
				int locationID = prefs.getInt("LocationID", -1);
				if (locationID>0){
					//update the temperature on the home screen
					new WeatherManager(getActivity(),(MainActivity) getActivity());
				}
				updateIntervalDialog.dismiss();
			}
		});
		((RelativeLayout)layout.findViewById(R.id.selectUpdate30)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Writes only on a change, so re-picking the current interval just closes the
				// dialog.
				int timeInMinutes = prefs.getInt("WeatherRefreshInterval", 60);
				if(timeInMinutes!=30) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("WeatherRefreshInterval", 30);
					edit.apply();
					updateIntervalLabel();
				}
				updateIntervalDialog.dismiss();
			}
		});
		((RelativeLayout)layout.findViewById(R.id.selectUpdate60)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int timeInMinutes = prefs.getInt("WeatherRefreshInterval", 30);
				if(timeInMinutes!=60) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("WeatherRefreshInterval", 60);
					edit.apply();
					updateIntervalLabel();
				}
				updateIntervalDialog.dismiss();
			}
		});
		
		// Any stored value other than 60 checks the 30-minute option.
		if((prefs.getInt("WeatherRefreshInterval", 60))==60) {
			((RadioButton)layout.findViewById(R.id.selectUpdate30RadioButton)).setChecked(false);
			((RadioButton)layout.findViewById(R.id.selectUpdate60RadioButton)).setChecked(true);			
		} else {
			((RadioButton)layout.findViewById(R.id.selectUpdate30RadioButton)).setChecked(true);
			((RadioButton)layout.findViewById(R.id.selectUpdate60RadioButton)).setChecked(false);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		updateIntervalDialog = builder.create();
		updateIntervalDialog.setOnDismissListener(this);
		updateIntervalDialog.setTitle(R.string.update_interval);
		updateIntervalDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		updateIntervalDialog.show();
	}
	
	
	public void updateTemperatureLabel() {
		TextView tv = (TextView)rootView.findViewById(R.id.selectedTemperatureFormat);
		if(prefs.getString("TemperatureScale", "").equalsIgnoreCase("F")) {
			tv.setText("°F");
		} else {
			tv.setText("°C");
		}
		MainActivity.instance.updatePreview();
	}
	
	
	public void updateIntervalLabel() {
		TextView tv = (TextView)rootView.findViewById(R.id.selectedUpdateInterval);
		// A stored 30 shows "30 min"; nothing stored shows "60 min".
		tv.setText(String.valueOf(prefs.getInt("WeatherRefreshInterval", 60)) + " min");
	}
	
	
	public void updateWeatherFontPreview() {
		// An empty path means no font has been chosen, so the preview keeps its layout typeface;
		// otherwise the sample text follows the current scale.
		String fontPath = prefs.getString("SelectedWeatherFont", "");
		if(fontPath.equalsIgnoreCase("")==false) {
			Typeface font = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), fontPath);
			((TextView)rootView.findViewById(R.id.selectWeatherFontPreview)).setTypeface(font);
			if(prefs.getString("TemperatureScale", "").equalsIgnoreCase("F")) {
				((TextView)rootView.findViewById(R.id.selectWeatherFontPreview)).setText("42°F");	
			} else {
				((TextView)rootView.findViewById(R.id.selectWeatherFontPreview)).setText("10°C");
			}
		}
		MainActivity.instance.updatePreview();
	}
	
	
	public void updateColorPreview() {
		// Falls back to the resource default color; the swatch gets a 2 px opaque gray outline.
		weatherColor = prefs.getInt("SelectedWeatherColor", getResources().getColor(R.color.default_weather_color));
		GradientDrawable colorDrawable = (GradientDrawable)((TextView)rootView.findViewById(R.id.selectWeatherColorPreview)).getBackground();
		colorDrawable.setColor(weatherColor);
		colorDrawable.setStroke(2, 0xFFAAAAAA, 0, 0);
		MainActivity.instance.updatePreview();
	}
	

	@Override
	public void onDismiss(DialogInterface dialog) {
		TimeSettingsFragment.pickerOpen = false;
		// The class-name suffix picks what to refresh: color picker dialogs refresh the swatch,
		// and AlertDialogs, including the three built here, refresh the font preview. An
		// interstitial is requested after every dismiss, cancel included.
		String dialogClass = dialog.getClass().getName();
		if(dialogClass.endsWith("ColorPickerDialog")) {
			updateColorPreview();
		} else if(dialogClass.endsWith("AlertDialog")) {
			updateWeatherFontPreview();
		}
		CmsManager.showInterstitial(getActivity(), getString(R.string.innerInterstitialId));
	}
}
