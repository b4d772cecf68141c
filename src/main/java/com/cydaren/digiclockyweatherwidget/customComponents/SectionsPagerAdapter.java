/*
 * Supplies the six pages of a settings pager: alarm, layouts, background, time, date and weather.
 * Each page is backed by a fragment built once in the constructor and titled with an upper-cased
 * string resource. getItem and getPageTitle handle the same positions, 0 to 5, which getCount
 * bounds.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.fragments.AlarmFragment;
import com.cydaren.digiclockyweatherwidget.fragments.BackgroundSettingsFragment;
import com.cydaren.digiclockyweatherwidget.fragments.DateSettingsFragment;
import com.cydaren.digiclockyweatherwidget.fragments.LayoutsSettingsFragment;
import com.cydaren.digiclockyweatherwidget.fragments.TimeSettingsFragment;
import com.cydaren.digiclockyweatherwidget.fragments.WeatherSettingsFragment;

import java.util.Locale;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
    Context context;

    /**
     * Fragments are created once and kept in these fields, so getItem returns the same instance
     * for a given position every time it is asked.
     */
    public AlarmFragment sectionOne;
    public LayoutsSettingsFragment sectionTwo;
    public BackgroundSettingsFragment sectionThree;
    public TimeSettingsFragment sectionFour;
    public DateSettingsFragment sectionFive;
    public WeatherSettingsFragment sectionSix;

    public SectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // The context is kept only so getPageTitle can read the title strings.
        this.context = context;
        sectionOne = new AlarmFragment();
        sectionTwo = new LayoutsSettingsFragment();
        sectionThree = new BackgroundSettingsFragment();
        sectionFour = new TimeSettingsFragment();
        sectionFive = new DateSettingsFragment();
        sectionSix = new WeatherSettingsFragment();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the fragment for the given page.
        Fragment fragment = null;
        // Positions outside 0 to 5 match no case and yield null.
        switch (position) {
            case 0:
                fragment = sectionOne;
                break;
            case 1:
                fragment = sectionTwo;
                break;
            case 2:
                fragment = sectionThree;
                break;
            case 3:
                fragment = sectionFour;
                break;
            case 4:
                fragment = sectionFive;
                break;
            case 5:
                fragment = sectionSix;
                break;
            default:
                break;
        }
        return fragment;
    }

    /**
     * Must equal the number of positions handled by getItem and getPageTitle, or a page would get a
     * null fragment or title.
     */
    @Override
    public int getCount() {
        // show 6 total pages.
        return 6;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are upper-cased with the default locale's rules, so the casing follows the device
        // language.
        Locale l = Locale.getDefault();
        String title = null;
        switch (position) {
            case 0:
                title = context.getString(R.string.title_section1).toUpperCase(l);
                break;
            case 1:
                title = context.getString(R.string.title_section2).toUpperCase(l);
                break;
            case 2:
                title = context.getString(R.string.title_section3).toUpperCase(l);
                break;
            case 3:
                title = context.getString(R.string.title_section4).toUpperCase(l);
                break;
            case 4:
                title = context.getString(R.string.title_section5).toUpperCase(l);
                break;
            case 5:
                title = context.getString(R.string.title_section6).toUpperCase(l);
                break;
            default:
                break;
        }
        return title;
    }
}
