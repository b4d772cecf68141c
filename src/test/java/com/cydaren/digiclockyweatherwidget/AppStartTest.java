/*
 * Robolectric tests of how MainActivity starts. With no widget placed, it starts
 * ExplanationActivity and finishes. With one widget placed, it shows six tabs opened on the skins
 * tab, plus a drawn preview, and the widget's own view is drawn too. Each test uses the Host
 * created for its test instance.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import com.DigitClockKING.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Host host = new Host();

    @Test
    public void withoutWidgetTheAppHandsOverToTheExplanation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ExplanationActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, main.isFinishing());
    }

    @Test
    public void withWidgetTheMainScreenShowsTabsPreviewAndTheWidgetItsFace() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        // Placing the widget before the activity is built is what changes the start path from the
        // explanation to the main screen.
        int widget = shadowOf(widgets).createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);
        host.runStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The preview is checked only after Host.previewBuilt(main) holds.
        Host.idleUntil(() -> Host.previewBuilt(main));

        assertEquals(6, main.getPagerAdapter().getCount());
        assertEquals("SKINS", main.getPagerAdapter().getPageTitle(main.viewPager.getCurrentItem()));
        assertDrawn(((ImageView) main.findViewById(R.id.widget_preview_background)));
        assertDrawn((ImageView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.bgID));
    }

    /** The time is drawn over the skin in its default colour, white, which no skin has. */
    static void assertDrawn(ImageView view) {
        // A count of zero white pixels would mean no time text was drawn on the view.
        assertNotEquals(0, Ui.pixels(view, 0xFFFFFFFF));
    }
}
