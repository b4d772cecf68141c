/*
 * Shows a time picker and a message field and hands the chosen time and message to the system
 * alarm app through an ACTION_SET_ALARM intent. onCreateView inflates the layout and measures the
 * picker container so computeScale can size the picker to the screen. The same scale factor is
 * then used to enlarge the message and button text. setUserVisibleHint switches the activity's
 * shared button label depending on whether this page is showing.
 */
package com.cydaren.digiclockyweatherwidget.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;

import java.util.Calendar;

public class AlarmFragment extends Fragment
{
	/**
	 * Static, so every instance shares it, and each onCreateView reassigns it.
	 */
	static SharedPreferences prefs;
    final int layoutId = R.layout.fragment_alarm;
    View rootView;
    Button setAllButton;
    TimePicker timePicker;
    RelativeLayout timePickerContainer;
    EditText alarmMessage;
    Button alarmButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
	    rootView = inflater.inflate(layoutId, container, false);
	    
	    prefs = getActivity().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
	    // Looked up in the activity's layout, not in rootView, so it can be null;
	    // setUserVisibleHint checks for that.
	    setAllButton = (Button)getActivity().findViewById(R.id.setAllBtn);
		
	    timePicker = (TimePicker)rootView.findViewById(R.id.alarmTimePicker);
	    
	    // Uses the "Is24Hour" preference, defaulting to 24-hour display when it was never stored.
	    timePicker.setIs24HourView(prefs.getBoolean("Is24Hour", true));
	    timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
	    
	    alarmMessage = (EditText)rootView.findViewById(R.id.alarmEditText);
	    // measure(0, 0) passes UNSPECIFIED specs, so these views report their natural size before
	    // any layout pass. computeScale reads those measured sizes, so these calls must come
	    // before it.
	    alarmMessage.measure(0,0);
	    timePickerContainer = (RelativeLayout)rootView.findViewById(R.id.alarmTimePickerContainer);
	    timePickerContainer.measure(0, 0);
	    timePicker.measure(0, 0);
	    
	    // calculate scaling for time picker
		float scaleRatio = computeScale();
		applyScale(timePicker, scaleRatio);
		
		// scale text
		alarmMessage.setTextSize(alarmMessage.getTextSize()
				*scaleRatio/ClockRenderer.displayDensity);
	    
		alarmButton = (Button)rootView.findViewById(R.id.alarmBtn);
		// getTextSize returns pixels but setTextSize(float) takes sp, so the value is divided by
		// displayDensity. For example, 20 px text with scale 1.5 and density 2 becomes 15.
		alarmButton.setTextSize(alarmButton.getTextSize()
				*scaleRatio/ClockRenderer.displayDensity);
	    alarmButton.setOnClickListener(new OnClickListener() 
	    {
			
			@Override
			public void onClick(View v) 
			{
				// getCurrentHour is 0–23 even when the picker shows 12-hour mode, which matches
				// what EXTRA_HOUR expects.
				setAlarm(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			}
		});

		return rootView;
	}
	
	/**
	 * Example: a 300x200 container with minScreenSide 720 gives a ratio of 1.5 and an available
	 * height of 480. Both scales come to 2.4, which becomes 1.92 after the 80% cap. A 200x300
	 * container gives 3.6 and 1.6, capped to 2.88 and 1.28, so it returns 1.28.
	 */
	private float computeScale()
	{
		// get time picker ratio (bigger side over smaller side)
		float pickerRatio = Math.max(
				(float)timePickerContainer.getMeasuredWidth()/timePickerContainer.getMeasuredHeight(),
				(float)timePickerContainer.getMeasuredHeight()/timePickerContainer.getMeasuredWidth());
		
		// available height keeping the picker ratio
		float availableHeight = ClockRenderer.minScreenSide/pickerRatio;
		
		// get scale based on width
		float widthScale = (float)ClockRenderer.minScreenSide/timePickerContainer.getMeasuredWidth();
		float heightScale = availableHeight/timePickerContainer.getMeasuredHeight();
		// occupy max 80% of each side
		widthScale *= 0.8f;
		heightScale *= 0.8f;
		
		// The smaller factor wins, so the picker fits within both limits.
		widthScale = Math.min(widthScale, heightScale);
		
		return widthScale;
	}
	
	private void applyScale(TimePicker picker, float scale)
	{
		// Below API 16 the picker stays at its unscaled size.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
		{
			picker.setScaleX(scale);
			picker.setScaleY(scale);
		}
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Labels change only while the fragment is added and shown. Visible to the user means
		// "exit", and paged away means "set all".
		if(isVisible())
		{
			if(setAllButton != null)
				setAllButton.setText(R.string.exit_string);
			
			if(!isVisibleToUser)
			{    
				if(setAllButton != null)
					setAllButton.setText(R.string.set_all_string);
			}
		}
	}
    
	void setAlarm(int hour, int minutes)
    {
		try
		{
	    	Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
	    	intent.putExtra(AlarmClock.EXTRA_MESSAGE, alarmMessage.getText().toString());
	    	// Value of hour should be in 24 hour format and minutes in 60 minutes format
	    	intent.putExtra(AlarmClock.EXTRA_HOUR, hour);
	    	intent.putExtra(AlarmClock.EXTRA_MINUTES, minutes);
	    	// If no app handles the intent or the call fails, the exception is caught and shown as
	    	// a toast.
	    	startActivity(intent);
		}
		catch(Exception e)
		{
			Toast.makeText(getActivity(), getString(R.string.set_alarm_error_string), Toast.LENGTH_LONG).show();
		}
    }
}
