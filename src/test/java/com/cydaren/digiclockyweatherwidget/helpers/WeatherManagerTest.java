/*
 * Robolectric tests of how WeatherManager works through its list of API keys, using a local stub
 * service. Before each test the stub's address goes into "weather.api.url" and a location is
 * stored. fetchWith replaces the static key list, builds a WeatherManager, whose construction
 * starts a fetch, and waits for its callback. The test checks which reading ends up stored.
 */
package com.cydaren.digiclockyweatherwidget.helpers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydaren.digiclockyweatherwidget.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;

import weatherstub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest {
    private final Host host = new Host();
    private WeatherServer service;
    private final SharedPreferences prefs = host.app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    private boolean told;

    @Before
    public void startService() throws IOException {
        service = new WeatherServer(0);
        System.setProperty("weather.api.url", service.url());
        // The same location id that picking London stores in WeatherTest.
        prefs.edit().putInt("LocationID", 2643743).putInt("WeatherOperation", 1).apply();
    }

    @After
    public void stopService() {
        service.stop();
        System.clearProperty("weather.api.url");
    }

    private void fetchWith(String... keys) {
        // The keys go into a resizable ArrayList rather than the fixed-size view from asList.
        WeatherManager.apiKeys = new ArrayList<>(asList(keys));
        // Reset before each fetch so the wait is for this fetch's callback and not the previous
        // one.
        told = false;
        new WeatherManager(host.app, context -> told = true);
        Host.idleUntil(() -> told);
    }

    @Test
    public void aRefusedKeyMovesOnToTheNextAndWithNoneLeftTheStoredWeatherStays() {
        // The stub refuses the first key and accepts the second, so the stored reading and icon
        // come from the second.
        fetchWith("placeholder-key-retired", "placeholder-key-1");
        assertEquals("11°C", prefs.getString("TemperatureValueString", null));
        assertEquals("_04d", prefs.getString("WeatherIcon", null));

        prefs.edit().putString("TemperatureValueString", "kept").apply();
        // With only the refused key, the callback still arrives and the stored reading is left as
        // "kept".
        fetchWith("placeholder-key-retired");
        assertEquals("kept", prefs.getString("TemperatureValueString", null));
    }
}
