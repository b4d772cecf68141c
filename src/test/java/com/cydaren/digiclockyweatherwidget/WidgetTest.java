/*
 * Robolectric tests of the home-screen widget on its own, with no main screen and no weather
 * service: each test creates a widget, runs the update-service starts that Host collects, and
 * counts exact-colour pixels on the face bitmap. The face is drawn in TIME_COLOR, DATE_COLOR and
 * WeatherTest's weather colour. broadcast delivers an intent and then runs the service starts it
 * led to. faceWith stores one setting, asks for an update and returns the freshly drawn face.
 * Settings from earlier faceWith calls stay stored for the rest of a test.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static final int TIME_COLOR = 0xFFFFFFFF, DATE_COLOR = 0xFFE0E0E0;
    private final Host host = new Host();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
    private final SharedPreferences prefs = host.app.getSharedPreferences("AppPrefs", 0);
    /**
     * Field initialisers run in order, so the Host resets statics before the widget is created.
     * Creating the widget queues the service start checked first in the lifecycle test.
     */
    private final int widget = shadowOf(widgets).createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);

    private ImageView face() {
        return shadowOf(widgets).getViewFor(widget).findViewById(R.id.bgID);
    }

    /** Delivers the broadcast, then runs the service starts it led to. */
    private void broadcast(Intent intent) {
        host.app.sendBroadcast(intent);
        // Idling delivers the broadcast to receivers on the main looper, and any service starts
        // they queue only run in the next step.
        Host.idle();
        host.runStartedServices();
    }

    @Test
    public void theWidgetShowsTheFaceFollowsTheClockOpensTheAppAndStopsWithTheLastWidget() throws Exception {
        assertEquals(DigiClockWeatherWidgetProvider.UpdateService.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.runStartedServices();
        assertNotEquals(0, Ui.pixels(face(), TIME_COLOR));

        // With views rebuilt on each update, a face object that differs after the tick shows the
        // tick redrew the widget.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        ImageView beforeTick = face();
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertNotSame(beforeTick, face());

        // The copy keeps the earlier pixels for the comparison after the zone change.
        Bitmap before = Ui.image(face()).copy(Bitmap.Config.ARGB_8888, false);
        TimeZone zone = TimeZone.getDefault();
        try {
            // Picks a zone whose raw offset differs from the current one, GMT+05:30 when the
            // current offset is zero and GMT otherwise, so the drawn time has to change. The
            // finally block restores the default, which is JVM-wide.
            TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 0 ? "GMT+05:30" : "GMT"));
            broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            assertFalse(before.sameAs(Ui.image(face())));
        } finally {
            TimeZone.setDefault(zone);
        }

        shadowOf(widgets).getViewFor(widget).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // The disabled broadcast, addressed to the provider, is what arrives when the last widget
        // goes, and the update service must then be stopped.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(host.app, DigiClockWeatherWidgetProvider.class)));
        assertEquals(DigiClockWeatherWidgetProvider.UpdateService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    /** Renders the face again the way leaving the main screen does. */
    private ImageView faceWith(String key, Object value) {
        SharedPreferences.Editor edit = prefs.edit();
        // Only Integer and Boolean values are handled, and anything else fails in the Boolean
        // cast.
        if (value instanceof Integer) edit.putInt(key, (Integer) value);
        else edit.putBoolean(key, (Boolean) value);
        edit.apply();
        DigiClockWeatherWidgetProvider.sendUpdateBroadcast(host.app);
        Host.idle();
        host.runStartedServices();
        return face();
    }

    @Test
    public void eachLayoutPlacesTheTemperatureAroundTheTime() {
        // Runs the start queued by widget creation, so the face exists before the first setting
        // changes.
        host.runStartedServices();
        for (int layout = 1; layout <= 4; layout++) {
            ImageView face = faceWith("SelectedLayout", layout);
            // box fails when a colour is missing, and each layout compares facing edges: for
            // layout 1 the temperature's top must lie below the time's bottom.
            int[] time = Ui.box(face, TIME_COLOR), temperature = Ui.box(face, WeatherTest.WEATHER_COLOR);
            boolean placed = layout == 1 ? temperature[1] > time[3]      // below
                    : layout == 2 ? temperature[3] < time[1]             // above
                    : layout == 3 ? temperature[0] > time[2]             // right
                    : temperature[2] < time[0];                          // left
            assertTrue("layout " + layout, placed);
        }
    }

    @Test
    public void dateOffWeatherOffAndTheTransparentSkinRender() {
        host.runStartedServices();
        assertEquals(0, Ui.pixels(faceWith("IsDateEnabled", false), DATE_COLOR));
        // Weather stays off for the transparent-skin render that follows, because faceWith calls
        // build on the same preferences.
        ImageView face = faceWith("IsWeatherEnabled", false);
        assertEquals(0, Ui.pixels(face, WeatherTest.WEATHER_COLOR));
        assertNotEquals(0, Ui.pixels(face, TIME_COLOR));

        Bitmap transparent = Ui.image(faceWith("CurrentBackground", 5));
        // The transparent skin yields a face under 200 px high whose corner pixel is fully
        // transparent, with the time still drawn.
        assertTrue(transparent.getHeight() < 200);
        assertEquals(0, transparent.getPixel(0, 0));
        assertNotEquals(0, Ui.pixels(face(), TIME_COLOR));
    }

    @Test
    @Config(qualifiers = "w400dp-h640dp")
    public void onAWideScreenTheStackedLayoutKeepsTheWholeIcon() {
        // The icon is stored before the first render, and iconBitmap starts out null because Host
        // cleared it.
        prefs.edit().putString("WeatherIcon", "_04d").apply();
        host.runStartedServices();
        Bitmap icon = ClockRenderer.iconBitmap;
        Rect bounds = ClockRenderer.iconBounds;
        assertTrue(bounds.right < icon.getWidth() && bounds.bottom < icon.getHeight());
        // The bounds end inside the bitmap, and the pixel 3 px in from their right edge at
        // mid-height is icon-coloured, so the icon's right side is drawn.
        assertEquals(WeatherTest.LONDON_ICON, icon.getPixel(bounds.right - 3, bounds.bottom / 2));
    }
}
