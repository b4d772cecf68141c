/*
 * Fetches weather or searches locations in the background and stores the outcome in
 * SharedPreferences for other code to read. Constructing a WeatherManager starts the work: it
 * loads and shuffles the API keys once, checks the network, applies a request-in-progress guard
 * with a one-minute timeout, cancels any running task and launches a WeatherTask. The task tries
 * keys in turn; then, on the main thread, it saves temperature and icon, stores location search
 * results or marks the weather unavailable, and calls the callback. Request state, keys and
 * preferences are static and shared by all instances.
 */
package com.cydaren.digiclockyweatherwidget.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.fragments.WeatherSettingsFragment;
import com.cydaren.digiclockyweatherwidget.model.LocationResult;
import com.cydaren.digiclockyweatherwidget.model.WeatherResult;
import com.cydaren.digiclockyweatherwidget.parser.WeatherParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class WeatherManager {
    /**
     * Editor used by saveWeather and showUnavailable; each of them takes a fresh one from prefs.
     */
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Assigned in initialize only after the network check passes, so saveWeather and
     * showUnavailable rely on an instance having reached that point.
     */
    public static SharedPreferences prefs;
    /**
     * Search text used when the operation is a location search; with null the query stays empty
     * and the task returns null without a request.
     */
    public static String savedLocation;
    WeatherCallback callback = null;

    /**
     * The only task kept; starting a new request cancels it.
     */
    static WeatherTask currentTask;
    /**
     * Guard shared by all instances; cleared by the task's onPostExecute, by forceRefresh, or once
     * 60 s have passed since the last request.
     */
    static boolean requestInProgress = false;
    static long lastRequestTime = 0;
    static int pendingOperation = -1;
    /**
     * Keys from resources in shuffled order, loaded on the first construction and then kept.
     */
    static List<String> apiKeys;
    /**
     * When set, the next construction puts the stored weather into the unavailable state and drops
     * the in-progress guard before requesting again.
     */
    public static boolean forceRefresh = false;

    public Context context;

    /**
     * Invoked from the task's onPostExecute after the result is handled, whatever the result was.
     */
    public interface WeatherCallback {
        void onWeatherUpdated(Context context);
    }

    public WeatherManager(Context context, WeatherCallback callback) {
        initialize(context, callback);
    }

    private void initialize(Context context, WeatherCallback callback) {
        this.context = context;

        // Shuffled once, so the order in which keys are tried stays fixed for as long as the list
        // is kept.
        if (apiKeys == null) {
            String[] keysArray = this.context.getResources().getStringArray(R.array.api_app_ids);
            apiKeys = new ArrayList<>(Arrays.asList(keysArray));
            Collections.shuffle(apiKeys);
        }

        // iba ak je dostupná sieť
        if (!isNetworkAvailable(context)) return;

        prefs = this.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        if (forceRefresh) {
            showUnavailable();
            forceRefresh = false;
            requestInProgress = false;
        }

        // ak uplynul timeout 1 min, resetni requestInProgress
        if (System.currentTimeMillis() > lastRequestTime + 60000) {
            // A request started at t ms counts as stuck once the clock passes t + 60000, so a lost
            // task cannot block updates for longer than a minute.
            requestInProgress = false;
        }

        if (requestInProgress) {
            // Defaulting to 1 here means an absent setting counts as a weather request, so a
            // second weather request within the minute is dropped while a location search still
            // goes ahead.
            int op = prefs.getInt("WeatherOperation", 1);
            if (op == 1) return; // ignoruj, ak už prebieha požiadavka o počasie
        }

        lastRequestTime = System.currentTimeMillis();
        requestInProgress = true;
        // The callback is stored only when a task is launched, so a dropped or offline call never
        // calls back.
        this.callback = callback;

        // The default here is 2, so with no stored operation the query is built as a location
        // search.
        int operation = prefs.getInt("WeatherOperation", 2);
        String query = "";

        if (operation == 1) {
            // Weather is requested by the stored LocationID; with no id saved the query becomes
            // "-1".
            query = prefs.getInt("LocationID", -1) + "";
        } else {
            if (savedLocation != null) {
                query = savedLocation;
            }
        }

        // Cancelling lets the newest request win; AsyncTask runs onCancelled instead of
        // onPostExecute for a cancelled task.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        currentTask = new WeatherTask();
        currentTask.query = query;
        currentTask.execute(query);
    }

    public void handleResult(WeatherResult result) {
        // A result without a location counts as a failed fetch and shows the placeholder instead
        // of saving.
        if (result == null || result.location == null) {
            showUnavailable();
            return;
        }
        saveWeather(result);
    }

    public void saveWeather(WeatherResult result) {
        prefsEditor = prefs.edit();

        prefsEditor.putLong("LastWeatherUpdateTime", System.currentTimeMillis());

        // Raw Kelvin is stored so the display string can be rebuilt for either scale.
        float tKelvin = result.temperature.getKelvin();
        prefsEditor.putFloat("TemperatureValueFloat", tKelvin);

        // Any value other than F, ignoring case, gives Celsius: 293.15 K becomes 20°C, or with F
        // 1.8 * 20 + 32 = 68°F.
        String tempScale = prefs.getString("TemperatureScale", "");
        String temp = tempScale.equalsIgnoreCase("F")
                ? Math.round(fahrenheitFromKelvin(tKelvin)) + "°F"
                : Math.round(celsiusFromKelvin(tKelvin)) + "°C";

        prefsEditor.putString("TemperatureValueString", temp);
        prefsEditor.putString("WeatherIcon", "_" + result.weather.getIcon());
        prefsEditor.apply();
    }

    /**
     * Keeps the user's scale but replaces the number with dashes and empties the icon.
     */
    public void showUnavailable() {
        String temp = prefs.getString("TemperatureScale", "").equalsIgnoreCase("F")
                ? "--°F" : "--°C";

        prefsEditor = prefs.edit();
        prefsEditor.putString("TemperatureValueString", temp);
        prefsEditor.putString("WeatherIcon", "");
        prefsEditor.apply();
    }

    public static float celsiusFromKelvin(float t) {
        return (float) (t - 273.15);
    }

    public static float fahrenheitFromKelvin(float t) {
        return (float) ((1.8f * (t - 273.15)) + 32.0f);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return nInfo != null && nInfo.isConnectedOrConnecting();
    }

    /**
     * Inner class, so it reaches the enclosing manager's context, callback and handleResult.
     */
    public class WeatherTask extends AsyncTask<String, Void, Object> {
        private int operation;
        String query;

        @Override
        protected Object doInBackground(String... args) {
            return fetchWeather(args);
        }

        protected Object fetchWeather(String... args) {
            // Reads the operation again on the background thread, so it follows the stored setting
            // at run time rather than the one initialize used to build the query.
            operation = prefs.getInt("WeatherOperation", 2);

            String encodedQuery;
            // Encodes as UTF-8; the one-argument fallback uses the platform default encoding.
            try {
                encodedQuery = URLEncoder.encode(args[0], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedQuery = URLEncoder.encode(args[0]);
            }

            // Only a JSONException moves on to the next key; any other exception, an empty query,
            // lost network or unknown operation ends the loop and returns null.
            for (int i = 0; i < apiKeys.size(); i++) {
                boolean tryNext = false;
                String apiKey = apiKeys.get(i);

                try {
                    if (encodedQuery.length() > 0 && isNetworkAvailable(context)) {
                        ApiRequest apiRequest = new ApiRequest();

                        switch (operation) {
                            case 1: // Weather request
                                String response = apiRequest.requestWeather(encodedQuery, true, apiKey);
                                return WeatherParser.parseWeather(response);

                            case 2: // Location request
                                String locationsResponse = apiRequest.requestLocations(encodedQuery, apiKey);
                                LocationResult locationResult = WeatherParser.parseLocations(locationsResponse);

                                if (locationResult != null) {
                                    // Keeps the unencoded search text with the results.
                                    locationResult.query = args[0];
                                }
                                return locationResult;
                        }
                    }
                } catch (JSONException e) {
                    Log.i("WeatherAsyncTaskHelper", "JSON Exception, pokusacemo sa sledecim api key");
                    tryNext = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    tryNext = false;
                }

                if (!tryNext) break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            // The request has ended, so the next one may start.
            requestInProgress = false;
            try {
                // A null from fetchWeather matches neither branch, so nothing is saved and the
                // callback still runs.
                if (object instanceof WeatherResult) {
                    WeatherResult weatherResult = (WeatherResult) object;
                    super.onPostExecute(weatherResult);
                    handleResult(weatherResult);
                } else if (object instanceof LocationResult) {
                    LocationResult locationResult = (LocationResult) object;
                    // Results are stored only when the parser found a locations list.
                    if (locationResult != null && locationResult.locations != null) {
                        WeatherSettingsFragment.saveSearchResults(context, locationResult);
                    }
                    super.onPostExecute(locationResult);
                }

                if (callback != null) {
                    callback.onWeatherUpdated(context);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
