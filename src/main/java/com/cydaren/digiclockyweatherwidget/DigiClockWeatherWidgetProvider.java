/*
 * Keeps the home-screen widgets redrawn. Every provider entry point (first widget enabled, update
 * request, the explicit broadcast whose action is the package name, and the weather callback)
 * starts UpdateService through buildServiceIntent. While it runs, the service listens for minute
 * ticks and time, date and time-zone changes, and on each start or event it renders the face
 * through ClockRenderer and pushes one RemoteViews to every widget instance. A weather refresh is
 * requested from updateWidget when a location is saved and the interval has passed. The provider
 * set in UpdateService.widgetProvider by the constructor is passed to WeatherManager as the
 * callback, and its onWeatherUpdated starts the service again.
 */
package com.cydaren.digiclockyweatherwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;
import com.cydaren.digiclockyweatherwidget.helpers.WeatherManager;

import java.util.List;

/**
 * This receiver is responsible for starting the update service on widget add or update events.
 */
public class DigiClockWeatherWidgetProvider extends AppWidgetProvider implements WeatherManager.WeatherCallback {
    /**
     * Shared by the provider and UpdateService. It is reassigned by every updateWidget and
     * isWeatherUpdateDue call, so it holds the "AppPrefs" file loaded through whichever context
     * ran last.
     */
    public static SharedPreferences prefs;

    public DigiClockWeatherWidgetProvider(){
        super();
        // Receivers declared in the manifest are created anew for each broadcast, so this keeps
        // the most recent provider for UpdateService to give WeatherManager as its weather
        // callback.
        UpdateService.widgetProvider = this;
    }
        @Override
        public void onDisabled(Context context) {
            // Runs once the last widget instance is removed.
            super.onDisabled(context);
            // The last widget is removed, stop the update service
            context.stopService(new Intent(context, UpdateService.class));
        }

        /**
         * Start the update service when the first widget is created.
         */
        @Override
        public void onEnabled(Context context) {
                        super.onEnabled(context);

                        // The action is just the package name. buildServiceIntent resolves it
                        // through the package manager into an explicit service intent.
                        Intent intent = new Intent(context.getPackageName());
                        context.startService(buildServiceIntent(context, intent));
        }

    /**
     * Handle a request for a new widget or explicit update message. Starts the update
     * service if necessary.
     */
        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                                                        int[] appWidgetIds) {
                        super.onUpdate(context, appWidgetManager, appWidgetIds);

                        Intent intent = new Intent(context.getPackageName());
                        context.startService(buildServiceIntent(context, intent));
        }

    @Override
    public void onWeatherUpdated(Context context){
        // Restarting the service redraws with the new weather. If the service is already running,
        // onStartCommand simply runs updateWidget again.
        Intent intent = new Intent(context.getPackageName());
        context.startService(buildServiceIntent(context, intent));

    }

    /**
     * Handle an explicit (broadcast) update command.
     */
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
                // super.onReceive first dispatches the standard widget actions. A broadcast
                // carrying the package name as its action, as sendUpdateBroadcast sends, becomes a
                // regular onUpdate for all current widget ids.
                if (intent.getAction().equals(context.getPackageName())) {
                        // Handle update request message
                        onUpdate(context, AppWidgetManager.getInstance(context),
                                        AppWidgetManager.getInstance(context).getAppWidgetIds(
                                                        new ComponentName(context,
                                                                        DigiClockWeatherWidgetProvider.class)));
                }
        }

        /**
         * Utility method to send an explicit update message.
         */
        public static void sendUpdateBroadcast(final Context context) {
                // Naming the component means only this provider receives the broadcast.
                Intent intent = new Intent(context, DigiClockWeatherWidgetProvider.class);

                intent.setAction(context.getPackageName());
                context.sendBroadcast(intent);

        }

	/**
	 * Starting a service needs an explicit intent from Android 5.0 on, so the implicit intent is
	 * resolved to a component. For example, if one matching service is found, a copy aimed at it
	 * is returned. If the query finds zero or several, the result is null.
	 */
	public static Intent buildServiceIntent(Context context, Intent intent) {
		Intent explicitIntent = null;

		// Only build an explicit intent when exactly one service handles this intent.
		List<ResolveInfo> services = context.getPackageManager()
			.queryIntentServices(intent, 0);
		if (services != null && services.size() == 1) {
			ResolveInfo serviceInfo = services.get(0);

			String packageName = serviceInfo.serviceInfo.packageName;
			String className = serviceInfo.serviceInfo.name;

			ComponentName component =
				new ComponentName(packageName, className);

			// The copy constructor keeps the action and extras of the passed intent and only adds
			// the component.
			explicitIntent = new Intent(intent);
			explicitIntent.setComponent(component);
		}



		return explicitIntent;
	}


    /**
     * A service that generates the view to be added to the widget.
     */
    public static final class UpdateService extends Service {

        /**
         * Set by the provider's constructor and handed to WeatherManager as the callback.
         */
        public static DigiClockWeatherWidgetProvider widgetProvider;

        public static boolean serviceEnabled = true;

        /**
         * ACTION_TIME_TICK is delivered only to receivers registered at runtime, which is why
         * these actions are registered in onCreate rather than declared statically.
         */
        static final IntentFilter widgetFilter = new IntentFilter();
        static {
            widgetFilter.addAction(Intent.ACTION_TIME_TICK);
            widgetFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            widgetFilter.addAction(Intent.ACTION_TIME_CHANGED);
            widgetFilter.addAction(Intent.ACTION_DATE_CHANGED);
        }

        /**
         * TIME_TICK arrives once a minute, so the widget is fully re-rendered at least every
         * minute while the service lives.
         */
        private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateWidget();
            }
        };

        /**
         * Register the broadcast receiver to process time updates.
         */
        @Override
        public void onCreate() {
            super.onCreate();
            // Paired with the unregister in onDestroy. Without it the registration would outlive
            // the service.
            registerReceiver(timeReceiver, widgetFilter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            unregisterReceiver(timeReceiver);
        }

        @Override
        public IBinder onBind(Intent in) {
            return null;
        }


        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            super.onStartCommand(intent, flags, startId);
            // Initializes the renderer with this service's context before the first draw of each
            // start.
            ClockRenderer.init(UpdateService.this);

            updateWidget();
            // START_STICKY lets the system recreate the service after killing it, passing a null
            // intent. That is harmless here because the intent is never read.
            return START_STICKY;
        }

        /**
         * Renders the clock face and pushes it to the home screen widget,
         * requesting a weather update first when one is due.
         */
        private void updateWidget() {
            ComponentName myWidget = new ComponentName(this, DigiClockWeatherWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            // stopSelf only requests the stop. The rest of this call still renders and pushes the
            // views.
            if (manager.getAppWidgetIds(myWidget).length == 0) {

                this.stopSelf();
            }
            prefs=getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            // -1 is the default when no location has been saved, so only positive ids trigger
            // weather refreshes.
            if(prefs.getInt("LocationID", -1)>0) {
                if(isWeatherUpdateDue(UpdateService.this))
                {
                    new WeatherManager(UpdateService.this, widgetProvider);
                }
            }

            // The face must be composed before getBackgroundBitmap, which returns the composed
            // result.
            ClockRenderer.composeClockFace(UpdateService.this);
            RemoteViews views = new RemoteViews(getPackageName(),
                    R.layout.design_1_layout_n);

            views.setImageViewBitmap(R.id.bgID, ClockRenderer
                    .getBackgroundBitmap(getApplicationContext()));
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 1 );


            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Setting the intent's own URI as its data makes it unique for PendingIntent matching,
            // which compares data but not extras.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, intent, 0);

            views.setOnClickPendingIntent(R.id.widget_home, pendingIntent);
            // Updating by component name changes every instance of this widget at once.
            manager.updateAppWidget(myWidget, views);

        }


        /**
         * Returns true when no update time is stored yet. Otherwise it compares elapsed time with
         * the interval. For example, the default of 60 minutes gives 3,600,000 ms, so a last
         * update 30 minutes ago (1,800,000 ms) returns false.
         */
        public static boolean isWeatherUpdateDue(Context context){
             prefs=context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
            if(prefs.contains("LastWeatherUpdateTime")) {
                // refresh interval (stored in minutes) in milliseconds
                long interval = prefs.getInt("WeatherRefreshInterval", 60) * 60 * 1000;
                // time of the last update in milliseconds
                long lastUpdate = prefs.getLong("LastWeatherUpdateTime", 0);
                if (System.currentTimeMillis() - lastUpdate < interval) return false;
            }
            return true;
        }

    }
}
