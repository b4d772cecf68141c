package com.cydaren.digiclockyweatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.DigitClockKING.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import weatherstub.WeatherServer;

/**
 * Starts the app under Robolectric, its host here, the way its user meets it: the launcher opens
 * MainActivity with no widget placed, which hands over to the explanation screen; then a widget is
 * placed the way a launcher places one, the service it starts runs, and MainActivity opens again.
 * There the user picks London on the Weather tab, from the weather service's stand-in (started
 * here), goes back to the Skins tab and leaves, which updates the widget. Writes PNGs of the
 * three screens under target/ and prints their paths.
 *
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Host host = new Host();

    @Test
    public void start() throws Exception {
        // MainActivity only asks for ExplanationActivity; Robolectric does not launch it, so it is
        // built from the queued intent.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        ExplanationActivity explanation = Robolectric.buildActivity(ExplanationActivity.class, next).setup().get();
        View overlay = explanation.findViewById(R.id.loadingContainerR);
        // The picture is taken once the loading overlay is gone.
        Host.idleUntil(() -> overlay.getVisibility() == View.GONE);
        print(Host.write(explanation.getWindow().getDecorView(), "explanation"));

        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        // Placing the widget queues the service start that the next line runs.
        int widget = shadowOf(widgets).createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);
        host.runStartedServices();

        // Port 0 takes a free port, so the address is read back from the server.
        WeatherServer weather = new WeatherServer(0);
        System.setProperty("weather.api.url", weather.url());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Index 5 is the sixth page, the Weather tab (sectionSix); index 2 is the Skins tab.
        main.viewPager.setCurrentItem(5, false);
        Host.idleUntil(() -> main.findViewById(R.id.selectLocationContainer) != null);
        main.findViewById(R.id.selectLocationContainer).performClick();
        AlertDialog dialog = main.getPagerAdapter().sectionSix.locationDialog;
        ((EditText) dialog.findViewById(R.id.locationEditText)).setText("Lon");
        ViewGroup places = dialog.findViewById(R.id.locationListContainer);
        Host.idleUntil(() -> places.getChildCount() > 1);
        places.getChildAt(0).performClick();
        SharedPreferences prefs = main.getSharedPreferences("AppPrefs", 0);
        main.viewPager.setCurrentItem(2, false);
        // All three are needed: the chosen city's weather is stored, the preview is built and the
        // overlay is gone.
        Host.idleUntil(() -> !prefs.getString("WeatherIcon", "").isEmpty() && Host.previewBuilt(main)
                && main.findViewById(R.id.loadingContainerR).getVisibility() == View.GONE);
        print(Host.write(main.getWindow().getDecorView(), "main"));

        // Leaving MainActivity queues a service start that updates the widget. It has to be waited
        // for, then run by hand.
        controller.pause();
        Host.idleUntil(() -> shadowOf(host.app).peekNextStartedService() != null);
        host.runStartedServices();
        print(Host.write(shadowOf(widgets).getViewFor(widget), "widget"));
        weather.stop();
    }

    private static void print(java.io.File file) {
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
