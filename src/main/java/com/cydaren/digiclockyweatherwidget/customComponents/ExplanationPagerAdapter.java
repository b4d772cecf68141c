/*
 * Supplies a pager with five explanation pages, one for each position from 0 to 4. Each page is a
 * PageSpec whose layout resource is set in the constructor. getItem and getPageTitle map the same
 * positions in the same order, so page N and title N belong together, and getCount limits the
 * positions the pager asks for.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.fragments.PageSpec;

public class ExplanationPagerAdapter extends FragmentPagerAdapter {

    /**
     * Used only to look up the page title strings.
     */
    Context context;

    /**
     * Each spec is created once here, and getItem returns that same instance for its position on
     * every call.
     */
    public PageSpec samsungPage;
    public PageSpec htcPage;
    public PageSpec sonyPage;
    public PageSpec huaweiPage;
    public PageSpec android23Page;

    public ExplanationPagerAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        context = ctx;

        samsungPage = new PageSpec();
        samsungPage.layoutId = R.layout.fragment_exp_samsung;
        htcPage = new PageSpec();
        htcPage.layoutId = R.layout.fragment_exp_htc;
        sonyPage = new PageSpec();
        sonyPage.layoutId = R.layout.fragment_exp_sony;
        huaweiPage = new PageSpec();
        huaweiPage.layoutId = R.layout.fragment_exp_huawei;
        android23Page = new PageSpec();
        android23Page.layoutId = R.layout.fragment_exp_android_2_3;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 4.
        PageSpec page = null;
        switch (position) {
            case 0:
                page = samsungPage;
                break;
            case 1:
                page = htcPage;
                break;
            case 2:
                page = sonyPage;
                break;
            case 3:
                page = huaweiPage;
                break;
            case 4:
                page = android23Page;
                break;
        }
        return page;
    }

    @Override
    public int getCount() {
        // Must equal the number of positions handled in getItem and getPageTitle. A larger value
        // would give null pages and titles.
        return 5;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Null for positions outside 0 to 4; each title comes from a string resource through the
        // stored context.
        String title = null;
        switch (position) {
            case 0:
                title = context.getString(R.string.title_expanation_1);
                break;
            case 1:
                title = context.getString(R.string.title_expanation_2);
                break;
            case 2:
                title = context.getString(R.string.title_expanation_3);
                break;
            case 3:
                title = context.getString(R.string.title_expanation_4);
                break;
            case 4:
                title = context.getString(R.string.title_expanation_5);
                break;
        }
        return title;
    }

}
