/*
 * Robolectric tests that drive the main screen's weather tab against a local stub weather service
 * and check what it stores in the "AppPrefs" preferences, what the tab shows, and which colours
 * the preview and the widget face contain. Each test starts the stub and points the app at it
 * through the "weather.api.url" system property before the widget and the activity exist. It then
 * opens the tab and waits for the preview. The search and pick helpers type into the location
 * dialog and wait with Host.idleUntil. The last step of a pick is waiting until an icon is stored
 * and the preview is rebuilt.
 */
package com.cydaren.digiclockyweatherwidget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.fragments.WeatherSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import weatherstub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /** London's icon, 04d, and the default weather colour, as the face draws them. */
    static final int LONDON_ICON = 0xFF757575, WEATHER_COLOR = 0xFFFFD54F;
    /**
     * A new Host resets the app's static fields, so each test begins like a fresh process.
     */
    private final Host host = new Host();
    private WeatherServer service;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WeatherSettingsFragment tab;
    private SharedPreferences prefs;
    private int widget;

    @Before
    public void openWeatherTab() throws IOException {
        service = new WeatherServer(0);
        System.setProperty("weather.api.url", service.url());
        // Creating the widget queues a start of the update service, and running it now draws the
        // face before the main screen opens.
        widget = shadowOf(AppWidgetManager.getInstance(host.app))
                .createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);
        host.runStartedServices();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Page index 5 is the sixth page, and false switches without scrolling, so the tab taken
        // from sectionSix is already in place once the preview is built.
        main.viewPager.setCurrentItem(5, false);
        Host.idleUntil(() -> Host.previewBuilt(main));
        tab = main.getPagerAdapter().sectionSix;
        prefs = main.getSharedPreferences("AppPrefs", 0);
    }

    @After
    public void stopService() {
        service.stop();
        // System properties are JVM-wide, so clearing this stops a later test from reaching this
        // test's stopped server.
        System.clearProperty("weather.api.url");
    }

    /** Taps the row, once the dialog that was open before has finished closing. */
    private void open(int row) {
        // Idling first lets the earlier dialog's dismissal run, so the click reaches the tab and
        // not the closing dialog.
        Host.idle();
        main.findViewById(row).performClick();
    }

    /** Types into the location dialog, opening it first, and returns its list. */
    private ViewGroup search(String text) {
        // Opens the dialog only when none is showing, so repeated searches type into the same
        // dialog and return the same list container, and a list taken earlier keeps updating.
        if (tab.locationDialog == null || !tab.locationDialog.isShowing()) open(R.id.selectLocationContainer);
        ((EditText) tab.locationDialog.findViewById(R.id.locationEditText)).setText(text);
        return tab.locationDialog.findViewById(R.id.locationListContainer);
    }

    private void pick(String query, String place) {
        ViewGroup list = search(query);
        // The wait gives up after ten seconds, and clickText then fails with the texts that were
        // listed.
        Host.idleUntil(() -> Ui.texts(list).contains(place));
        Ui.clickText(list, place);
        Host.idleUntil(() -> !prefs.getString("WeatherIcon", "").isEmpty() && Host.previewBuilt(main));
    }

    private ImageView preview() {
        return main.findViewById(R.id.widget_preview_background);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void aFoundPlaceIsSavedSelectedAndItsWeatherShownOnPreviewAndWidget() {
        // Three letters trigger a lookup, and the two place ids are cached under
        // SEARCH_STRING_lon, comma-separated, in the order the places are listed.
        ViewGroup list = search("lon");
        Host.idleUntil(() -> Ui.texts(list).size() == 2);
        assertEquals(asList("London, GB", "Londonderry, GB"), Ui.texts(list));
        assertEquals("2643743,2643736", prefs.getString("SEARCH_STRING_lon", null));

        Ui.clickText(list, "London, GB");
        Host.idleUntil(() -> !prefs.getString("WeatherIcon", "").isEmpty() && Host.previewBuilt(main));
        // The reading is stored already formatted with its scale, and Celsius is what applies when
        // no scale was chosen.
        assertEquals("11°C", prefs.getString("TemperatureValueString", null));
        assertEquals("London, GB", text(R.id.selectedLocation));
        assertEquals("2643743", prefs.getString("MyLocationsIdsList", null));
        assertNotEquals(0, Ui.pixels(preview(), LONDON_ICON));

        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        // The manager must build a new view tree on each update, because otherwise getViewFor
        // would keep returning the face from before the pause.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        // Leaving the main screen queues an update-service start, and the wait covers the time
        // until that start is queued.
        controller.pause();
        Host.idleUntil(() -> shadowOf(host.app).peekNextStartedService() != null);
        host.runStartedServices();
        ImageView face = shadowOf(widgets).getViewFor(widget).findViewById(R.id.bgID);
        assertNotEquals(0, Ui.pixels(face, LONDON_ICON));
        assertNotEquals(0, Ui.pixels(face, WEATHER_COLOR));
    }

    @Test
    public void aDueRefreshRunsWhenTheWidgetUpdatesAndWhenTheMainScreenOpens() {
        // The same location and operation values that WeatherManagerTest stores, with no
        // LastWeatherUpdateTime, so a refresh is due.
        prefs.edit().putInt("LocationID", 2643743).putInt("WeatherOperation", 1).apply();
        DigiClockWeatherWidgetProvider.sendUpdateBroadcast(host.app);
        Host.idle();
        host.runStartedServices();
        // The first service start begins the fetch, and the wait is for a second start, queued
        // once the fetch is done, which redraws the face with the new reading.
        Host.idleUntil(() -> shadowOf(host.app).peekNextStartedService() != null);
        host.runStartedServices();
        assertEquals("11°C", prefs.getString("TemperatureValueString", null));
        ImageView face = shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(widget).findViewById(R.id.bgID);
        assertNotEquals(0, Ui.pixels(face, LONDON_ICON));

        // A stale reading and no last-update time make a refresh due again, so just building a new
        // main screen must fetch and overwrite it.
        prefs.edit().putString("TemperatureValueString", "stale").remove("LastWeatherUpdateTime").apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idleUntil(() -> prefs.getString("TemperatureValueString", "").equals("11°C"));
        assertEquals("11°C", prefs.getString("TemperatureValueString", null));
    }

    @Test
    public void anEmptyFieldListsTheSavedPlacesNewestFirst() {
        pick("lon", "London, GB");
        pick("par", "Paris, FR");
        ViewGroup list = search("");
        // Paris was picked last, so it is listed first, and choosing London in the next step moves
        // London back to the front.
        assertEquals(asList("Paris, FR", "London, GB"), Ui.texts(list));
        Ui.clickText(list, "London, GB");
        Host.idleUntil(() -> !tab.locationDialog.isShowing());
        assertEquals(asList("London, GB", "Paris, FR"), Ui.texts(search("")));
        tab.saveLocation(643743, "Elsewhere"); // its id is within London's
        // Elsewhere is listed first and London still follows it, so saving an id whose digits lie
        // inside London's neither replaced nor hid London's entry.
        assertEquals(asList("Elsewhere", "London, GB", "Paris, FR"), Ui.texts(search("")));
    }

    @Test
    public void theSearchFieldAsksTheServiceOnlyForThreeLettersNotCachedYet() {
        ViewGroup list = search("zzz");
        // A three-letter query the stub has no place for yields a single "--- No results ---" row.
        Host.idleUntil(() -> Ui.texts(list).contains("--- No results ---"));
        search("lon");
        Host.idleUntil(() -> Ui.texts(list).size() == 2);
        // With the service stopped, any results that still appear come from the cache.
        service.stop();
        search("lo");
        // Two letters clear the list without a lookup.
        assertEquals(0, list.getChildCount());
        // The "lon" check runs without waiting, because those results come from the
        // SEARCH_STRING_lon cache.
        assertEquals(asList("London, GB", "Londonderry, GB"), Ui.texts(search("lon")));
    }

    @Test
    public void withTheServiceUnreachableTheFaceAndTheDialogSaySo() {
        pick("lon", "London, GB");
        service.stop();
        ViewGroup list = search("");
        Ui.clickText(list, "London, GB");
        // Choosing London again starts a fetch that fails, and the rebuilt preview loses the icon.
        Host.idleUntil(() -> Host.previewBuilt(main) && Ui.pixels(preview(), LONDON_ICON) == 0);
        assertEquals("--°C", prefs.getString("TemperatureValueString", null));
        assertEquals(0, Ui.pixels(preview(), LONDON_ICON));
        ViewGroup results = search("ber");
        // "ber" was never cached, so the dialog has to ask the service and reports it as
        // unavailable.
        Host.idleUntil(() -> Ui.texts(results).contains("- Weather unavailable -"));
    }

    @Test
    public void choosingTheScaleConvertsTheStoredReading() {
        pick("lon", "London, GB");
        open(R.id.selectTemperatureFormatContainer);
        // The stored reading is converted, not fetched: 11°C × 9/5 + 32 = 51.8, which is shown as
        // 52°F.
        tab.temperatureDialog.findViewById(R.id.selectFahrenheit).performClick();
        Host.idleUntil(() -> !tab.temperatureDialog.isShowing());
        assertEquals("52°F", prefs.getString("TemperatureValueString", null));
        assertEquals("°F", text(R.id.selectedTemperatureFormat));
        open(R.id.selectTemperatureFormatContainer);
        tab.temperatureDialog.findViewById(R.id.selectCelsius).performClick();
        // Checked without waiting, so switching back to Celsius converts the stored reading at the
        // click and lands on 11°C again.
        assertEquals("11°C", prefs.getString("TemperatureValueString", null));
    }

    @Test
    public void updateNowFetchesAgainInTheChosenScaleAndTheIntervalDecidesWhenTheNextIsDue() {
        pick("lon", "London, GB");
        // The stale reading proves that Update Now fetches again, and the stored "F" scale makes
        // the new result arrive in Fahrenheit.
        prefs.edit().putString("TemperatureValueString", "stale").putString("TemperatureScale", "F").apply();
        open(R.id.selectUpdateIntervalContainer);
        tab.updateIntervalDialog.findViewById(R.id.selectUpdateNow).performClick();
        Host.idleUntil(() -> prefs.getString("TemperatureValueString", "").equals("52°F"));
        assertEquals("52°F", prefs.getString("TemperatureValueString", null));

        // Forty minutes is within the interval in force before 30 min is chosen, so no update is
        // due until the interval is set to 30 min, which 40 exceeds.
        long fortyMinutesAgo = System.currentTimeMillis() - 40 * 60 * 1000;
        prefs.edit().putLong("LastWeatherUpdateTime", fortyMinutesAgo).apply();
        assertFalse(DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateDue(main));
        open(R.id.selectUpdateIntervalContainer);
        tab.updateIntervalDialog.findViewById(R.id.selectUpdate30).performClick();
        assertEquals("30 min", text(R.id.selectedUpdateInterval));
        assertTrue(DigiClockWeatherWidgetProvider.UpdateService.isWeatherUpdateDue(main));
    }

    @Test
    public void turningWeatherOffTakesItOffTheFaceAndGreysTheLabels() {
        pick("lon", "London, GB");
        assertNotEquals(0, Ui.pixels(preview(), WEATHER_COLOR));
        main.findViewById(R.id.toggleWeatherContainer).performClick();
        Host.idleUntil(() -> Host.previewBuilt(main));
        // A disabled weather section greys its labels to 0xFF444444, and the rebuilt preview has
        // no icon or weather-coloured pixels.
        assertEquals(0xFF444444, ((TextView) main.findViewById(R.id.selectLocation)).getCurrentTextColor());
        assertEquals(0, Ui.pixels(preview(), LONDON_ICON));
        assertEquals(0, Ui.pixels(preview(), WEATHER_COLOR));
    }
}
