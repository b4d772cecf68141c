package com.cydaren.digiclockyweatherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.DigitClockKING.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, the way its user meets it: the launcher opens
 * MainActivity with no widget placed, which hands over to the explanation screen; then a widget is
 * placed the way a launcher places one, the service it starts runs, and MainActivity opens again.
 * Writes PNGs of the three screens under target/ and prints their paths.
 *
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Host host = new Host();

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        ExplanationActivity explanation = Robolectric.buildActivity(ExplanationActivity.class, next).setup().get();
        View overlay = explanation.findViewById(R.id.loadingContainerR);
        Host.idleUntil(() -> overlay.getVisibility() == View.GONE);
        print(Host.write(explanation.getWindow().getDecorView(), "explanation"));

        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        int widget = shadowOf(widgets).createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);
        host.runStartedServices();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> Host.previewBuilt(main)
                && main.findViewById(R.id.loadingContainerR).getVisibility() == View.GONE);
        print(Host.write(main.getWindow().getDecorView(), "main"));
        print(Host.write(shadowOf(widgets).getViewFor(widget), "widget"));
    }

    private static void print(java.io.File file) {
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
