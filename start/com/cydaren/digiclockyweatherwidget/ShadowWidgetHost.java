package com.cydaren.digiclockyweatherwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's side of an update addressed to a provider, which Robolectric's widget manager
 * drops: as the system does, it goes to each placed widget of that provider.
 * robolectric.properties installs it.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {
    /**
     * Robolectric sends the framework call here. When no widget of the provider is placed,
     * getAppWidgetIds gives none and nothing is updated.
     */
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
