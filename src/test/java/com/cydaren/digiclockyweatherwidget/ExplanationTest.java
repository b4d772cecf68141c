/*
 * Tests ExplanationActivity as reached from MainActivity when no widget is placed. open() sets the
 * device maker, lets MainActivity hand over, and builds the explanation from the intent that was
 * started. One test checks the five pages, the title's width against ClockRenderer.minScreenSide,
 * the loading overlay and progress, the add-widget prompt and the exit button. The other checks
 * the page each maker opens on and that back finishes.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.customComponents.ClockRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ExplanationTest {
    private final Host host = new Host();

    /** Starts the app without a widget, as the launcher does, and opens what it hands over to. */
    private ExplanationActivity open(String manufacturer) {
        // Set first, so both activities built below see this maker.
        ShadowBuild.setManufacturer(manufacturer);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Using the recorded intent gives the explanation the same intent a real hand-over would
        // deliver.
        return Robolectric.buildActivity(ExplanationActivity.class, shadowOf(host.app).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void theExplanationFitsItsTitleLoadsAsksToAddTheWidgetAndExits() {
        ExplanationActivity explanation = open("samsung");
        ViewPager pages = explanation.findViewById(R.id.pagerExp);
        assertEquals(5, pages.getAdapter().getCount());
        assertEquals("Android 2.3", pages.getAdapter().getPageTitle(4));
        assertEquals(0, pages.getCurrentItem());

        TextView title = explanation.findViewById(R.id.title_explanations);
        Rect bounds = new Rect();
        title.getPaint().getTextBounds(title.getText().toString(), 0, title.getText().length(), bounds);
        // The title must fit the shortest screen side yet fill more than 80% of it. For example,
        // with a side of 320 px its width must lie above 256 and at most 320.
        assertTrue(bounds.width() <= ClockRenderer.minScreenSide && bounds.width() > ClockRenderer.minScreenSide * 0.8);

        View overlay = explanation.findViewById(R.id.loadingContainerR);
        ProgressBar bar = explanation.findViewById(R.id.loadingProgressBar);
        // The progress bar is checked only once the overlay is gone, and it must then be full.
        Host.idleUntil(() -> overlay.getVisibility() == View.GONE);
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(explanation.getString(R.string.alert_message_add_widget),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        explanation.findViewById(R.id.exit_explanations).performClick();
        assertTrue(explanation.isFinishing());
    }

    @Test
    public void eachMakerGetsItsPageAndBackLeaves() {
        String[] makers = {"HTC", "Sony", "HUAWEI", "Google"};
        // Expected page index for each entry of makers, in the same order; the last maker stays on
        // the first page, 0.
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < makers.length; i++) {
            ExplanationActivity explanation = open(makers[i]);
            // The maker is passed as the message, so a failure names the maker whose page was
            // wrong.
            assertEquals(makers[i], pages[i], ((ViewPager) explanation.findViewById(R.id.pagerExp)).getCurrentItem());
            explanation.onBackPressed();
            assertTrue(explanation.isFinishing());
        }
    }
}
