package com.cydaren.digiclockyweatherwidget.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the explanation screen: shows the layout named by layoutId.
 */
public class PageSpec extends Fragment {
    /**
     * Set this before the view is created. The default 0 names no layout.
     */
    public int layoutId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the container adds the view itself.
        return inflater.inflate(layoutId, container, false);
    }
}
