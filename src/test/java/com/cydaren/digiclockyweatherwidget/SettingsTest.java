/*
 * Robolectric tests of MainActivity's settings tabs, with one widget placed before each test.
 * open() builds the activity and waits for the first preview. tab() moves one page at a time, and
 * tap() idles first so a dialog closed earlier is gone. preview() copies the preview bitmap for
 * comparison. The tests cover the saved tab, exiting, preview rebuild requests, the alarm
 * hand-off, layout, skin, font, colour, hour-format and date settings, and the native ad slots.
 * They check both the AppPrefs values and what the screen shows.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.customComponents.ColorPickerDialog;
import com.cydaren.digiclockyweatherwidget.customComponents.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Host host = new Host();
    private final SharedPreferences prefs = host.app.getSharedPreferences("AppPrefs", 0);
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void placeWidget() {
        // Runs before each test, so MainActivity finds a widget and opens its main screen rather
        // than the explanation.
        shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);
        host.runStartedServices();
    }

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The controller is kept so a test can drive later lifecycle steps such as pause.
        Host.idleUntil(() -> Host.previewBuilt(main));
        return main;
    }

    /** Swipes page by page to the tab. */
    private void tab(int index) {
        while (main.viewPager.getCurrentItem() != index) {
            // Steps one page toward the target without animation, idling after each step; for
            // example, going from 4 to 1 passes through 3 and 2.
            main.viewPager.setCurrentItem(main.viewPager.getCurrentItem() + Integer.signum(index - main.viewPager.getCurrentItem()), false);
            Host.idle();
        }
    }

    /** Taps the view, once a dialog closed before has finished closing. */
    private void tap(int id) {
        Host.idle();
        main.findViewById(id).performClick();
    }

    private Bitmap preview() {
        Host.idleUntil(() -> Host.previewBuilt(main));
        ImageView view = main.findViewById(R.id.widget_preview_background);
        // The copy freezes this build's pixels, so a later rebuild cannot alter a bitmap already
        // taken for comparison.
        return Ui.image(view).copy(Bitmap.Config.ARGB_8888, false);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theMainScreenOpensAtTheSavedTabOnceNamesItsButtonByTabAndLeaves() {
        // Tab 4 is stored before the activity starts.
        prefs.edit().putInt("CurrentTab", 4).apply();
        open();
        assertEquals(4, main.viewPager.getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.bannerR).getVisibility());
        // The window is in sticky immersive mode once the activity is open.
        assertNotEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The store already reads 2 while tab 4 shows, so a saved tab is used once, and the next
        // start opens on 2 unless a pause stores another tab.
        assertEquals(2, prefs.getInt("CurrentTab", -1));
        tab(0);
        // The shared button reads exit on tab 0 and set all on tab 1. Pressing it on tab 1 still
        // finishes the activity.
        assertEquals(main.getString(R.string.exit_string), text(R.id.setAllBtn));
        tab(1);
        assertEquals(main.getString(R.string.set_all_string), text(R.id.setAllBtn));
        tap(R.id.setAllBtn);
        assertTrue(main.isFinishing());
        // Pausing stores the tab then showing, 1.
        controller.pause();
        assertEquals(1, prefs.getInt("CurrentTab", -1));

        // A second open is left with back, which also finishes the activity.
        open().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void previewRequestsDuringABuildCollapseIntoOneMoreBuild() {
        open();
        // Three requests made while the first build is still loading leave both flags set.
        main.updatePreview();
        main.updatePreview();
        main.updatePreview();
        assertTrue(main.previewLoading && main.reloadPending);
        // The pending flag clears while a build is still loading; loading then ends with nothing
        // pending again.
        Host.idleUntil(() -> !main.reloadPending);
        assertTrue(main.previewLoading);
        Host.idleUntil(() -> !main.previewLoading);
        assertFalse(main.reloadPending);
    }

    @Test
    public void theAlarmTabHandsTimeAndMessageToTheAlarmAppOrSaysNoneTookIt() {
        open();
        tab(0);
        TimePicker picker = main.findViewById(R.id.alarmTimePicker);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(45);
        ((EditText) main.findViewById(R.id.alarmEditText)).setText("Wake up");
        tap(R.id.alarmBtn);
        // The alarm intent carries the hour and minutes from the picker and the message from the
        // text field.
        Intent alarm = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(45, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Wake up", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));

        // With activity checking on, starting an intent that nothing resolves fails, so the second
        // tap must show the error toast.
        shadowOf(host.app).checkActivities(true);
        tap(R.id.alarmBtn);
        assertEquals(main.getString(R.string.set_alarm_error_string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedLayoutIsStoredOutlinedAndPreviewed() {
        open();
        tab(1);
        // Taken before the change; the preview after tapping layout 3 must differ from it.
        Bitmap before = preview();
        tap(R.id.exampleLayout3);
        assertEquals(3, prefs.getInt("SelectedLayout", -1));
        // Only the selected layout carries a background outline.
        assertNotNull(main.findViewById(R.id.exampleLayout3).getBackground());
        assertNull(main.findViewById(R.id.exampleLayout1).getBackground());
        assertFalse(before.sameAs(preview()));
    }

    @Test
    public void anUnlockedSkinIsSelectedAndALockedOneAsksForAVideoThatIsNotThere() {
        open();
        View skins = main.findViewById(R.id.skinsTable);
        // Skins are found by their number as tag. Skin 3 is selectable as is, while skin 7 asks
        // for a video.
        skins.findViewWithTag(3).performClick();
        assertEquals(3, prefs.getInt("CurrentBackground", -1));
        assertNotNull(skins.findViewWithTag(3).getBackground());
        assertNull(skins.findViewWithTag(1).getBackground());

        skins.findViewWithTag(7).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_text_watch_video_to_unlock), shadowOf(ask).getMessage().toString());
        // Accepting leads, with no video available in the test, to the locked-background message.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(main.getString(R.string.alert_message_background_locked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The flags are cleared by hand, so the test can see that cancelling the dialog sets
        // fullscreen again.
        main.getWindow().getDecorView().setSystemUiVisibility(0);
        skins.findViewWithTag(7).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNotEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void eachFontPickerListsItsFontsAndATapSavesChecksAndPreviewsOne() {
        open();
        int[] tabs = {3, 4, 5};
        int[] rows = {R.id.selectTimeFontLayout, R.id.selectDateFontLayout, R.id.selectWeatherFontLayout};
        String[] keys = {"SelectedTimeFont", "SelectedDateFont", "SelectedWeatherFont"};
        // Expected files per tab. The time and date tabs list two fonts each and the weather tab
        // one, and the last listed font is the one tapped.
        String[][] fonts = {{"fonts/QuartzMS.ttf", "fonts/BrushScriptStd.ttf"},
                {"fonts/BrushScriptStd.ttf", "fonts/MotorwerkOblique.ttf"}, {"fonts/MotorwerkOblique.ttf"}};
        for (int i = 0; i < tabs.length; i++) {
            tab(tabs[i]);
            Host.idleUntil(() -> Host.previewBuilt(main));
            tap(rows[i]);
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            List<ViewGroup> listed = Ui.rows(picker.getWindow().getDecorView());
            assertEquals(keys[i], fonts[i].length, listed.size());
            ViewGroup last = listed.get(listed.size() - 1);
            last.performClick();
            assertEquals(fonts[i][fonts[i].length - 1], prefs.getString(keys[i], null));
            // The tapped row is checked and, when there are two rows, the first is not.
            assertTrue(Ui.checked(last) && (listed.size() == 1 || !Ui.checked(listed.get(0))));
            // previewLoading right after the tap shows that the choice started a new preview
            // build.
            assertTrue(main.previewLoading);
            picker.dismiss();
        }
    }

    /** Puts a finger down at (x, y) and lifts it at (toX, toY). */
    private void touch(ColorPickerView picker, float x, float y, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp and differ only in position. Each call is therefore
        // one press, one move and one lift, and the press and the move both set the colour.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void theColourPickerFollowsTouchesAndOnlyOkSavesTheColour() {
        open();
        tab(3);
        tap(R.id.selectTimeColorLayout);
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = dialog.findViewById(R.id.color_picker_view);
        View panel = dialog.findViewById(R.id.color_panel_new);
        Host.idleUntil(() -> picker.getWidth() > 0);
        // Positions below come from the view's size and margin. offset + 2 lies just inside the
        // square's left edge, w - offset - 2 inside the hue bar, and h - offset - 2 inside the
        // alpha bar.
        float offset = picker.getDrawingOffset(), w = picker.getWidth(), h = picker.getHeight();

        touch(picker, offset + 2, h / 3, offset + 2, h / 3);   // the square's left edge: grey
        assertEquals(0f, hsv(dialog.getColor())[1], 0.05f);
        // A drag past the top right clamps to full saturation and full value, which must give pure
        // red.
        touch(picker, offset + 2, h / 3, w, 0);                // dragged to its top right: pure hue
        assertEquals(Color.RED, dialog.getColor());
        // A third of the way down the hue bar gives roughly 360 - 120 = 240 degrees, well inside
        // the asserted range.
        touch(picker, w - offset - 2, h / 3, w - offset - 2, h / 3);   // down the hue bar
        assertTrue(hsv(dialog.getColor())[0] > 30 && hsv(dialog.getColor())[0] < 330);
        assertEquals(dialog.getColor(), Ui.colorAtCentre(panel));
        // w / 4 lies a little under a quarter along the alpha bar, since the bar starts after the
        // margin. That gives alpha near 0x40, and the tolerance absorbs the difference.
        touch(picker, w / 4, h - offset - 2, w / 4, h - offset - 2);   // a quarter along the alpha bar
        assertEquals(0x40, Color.alpha(dialog.getColor()), 0x10);
        // The panel's centre pixel must show the same alpha within 2.
        assertEquals(Color.alpha(dialog.getColor()), Color.alpha(Ui.colorAtCentre(panel)), 2);

        // Only the positive button writes SelectedTimeColor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        int saved = prefs.getInt("SelectedTimeColor", 0);
        assertEquals(dialog.getColor(), saved);
        tap(R.id.selectTimeColorLayout);
        ColorPickerDialog again = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ColorPickerView second = again.findViewById(R.id.color_picker_view);
        Host.idleUntil(() -> second.getWidth() > 0);
        // The second picker's colour moves away from the saved one; the negative button must leave
        // the stored value as it was.
        touch(second, w / 2, h / 3, w / 2, h / 3);
        assertNotEquals(saved, again.getColor());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(saved, prefs.getInt("SelectedTimeColor", 0));
    }

    private static float[] hsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv;
    }

    @Test
    public void theHourFormatToggles() {
        open();
        tab(3);
        // The row starts at 24h; one tap switches it to 12h and stores false under Is24Hour.
        assertEquals("24h", text(R.id.selected24Hour));
        tap(R.id.select24HourContainer);
        assertEquals("12h", text(R.id.selected24Hour));
        assertFalse(prefs.getBoolean("Is24Hour", true));
    }

    @Test
    public void theDateTabHidesTheDateSizesItAndStoresTheTappedFormat() {
        open();
        tab(4);
        // Hiding the date greys its format text and must leave no pixel of WidgetTest.DATE_COLOR
        // in the preview. The second tap shows the date again.
        tap(R.id.toggleDateContainer);
        assertEquals(Color.DKGRAY, ((TextView) main.findViewById(R.id.selectDateFormat)).getCurrentTextColor());
        assertEquals(0, Ui.pixels(preview(), WidgetTest.DATE_COLOR));
        tap(R.id.toggleDateContainer);

        // Each tap steps the date's size relative to the time. Small stores 2/3 under
        // SelectedDateToTimeWidth, and the next tap gives Large.
        tap(R.id.selectDateRelativeSizeLayout);
        assertEquals("Small", text(R.id.selectDateRelativeSizePreview));
        assertEquals(2f / 3f, prefs.getFloat("SelectedDateToTimeWidth", 0), 0.001f);
        tap(R.id.selectDateRelativeSizeLayout);
        assertEquals("Large", text(R.id.selectDateRelativeSizePreview));

        tap(R.id.selectDateFormatContainer);
        AlertDialog formats = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = formats.findViewById(R.id.all_date_formats);
        // Position 2 is stored as the index. The preview text is compared with the adapter's item
        // 2 only after the dialog has closed.
        list.performItemClick(null, 2, 2);
        assertEquals(2, prefs.getInt("SelectedDateFormatIndex", -1));
        formats.dismiss();
        Host.idle();
        assertEquals(list.getAdapter().getItem(2), text(R.id.selectedDateFormatPreview));
    }

    @Test
    public void adSlotsStayHiddenWithNoAdsServedAndShowAnAdHandedToThem() {
        open();
        // Pairs of tab index and ad view id; with no ads served, every one of these slots must be
        // GONE.
        int[][] slots = {{1, R.id.nativeAdContainer}, {3, R.id.nativeAdContainer}, {4, R.id.nativeAd1},
                {4, R.id.nativeAd2}, {5, R.id.nativeAd1}, {5, R.id.nativeAd2}, {5, R.id.nativeAd3}};
        for (int[] slot : slots) {
            tab(slot[0]);
            // Each page is reached before its fragment's view is searched.
            View page = ((android.app.Fragment) main.getPagerAdapter().getItem(slot[0])).getView();
            assertEquals(View.GONE, page.findViewById(slot[1]).getVisibility());
        }
        // The skins table holds no ad cell before an ad is added.
        assertNull(main.findViewById(R.id.nativeAdContainer1R));

        // A long title, so the check below can show that the shown text stays within the
        // TextView's inner width.
        String title = "Clock Pro: the largest clock and weather for every home screen";
        com.kovacnicaCmsLibrary.data.ads.NativeAd ad =
                new com.kovacnicaCmsLibrary.data.ads.NativeAd(title, "Install", null, null);
        tab(4);
        main.getPagerAdapter().sectionFive.addNativeAd(ad);
        View slot = main.getPagerAdapter().sectionFive.getView().findViewById(R.id.nativeAd1);
        assertEquals(View.VISIBLE, slot.getVisibility());
        TextView shown = slot.findViewById(R.id.nativeTitleT);
        assertEquals(title, shown.getText().toString());
        assertEquals("Install", ((TextView) slot.findViewById(R.id.nativeGetT)).getText().toString());
        Host.idleUntil(() -> shown.getWidth() > 0);
        Rect bounds = new Rect();
        shown.getPaint().getTextBounds(title, 0, title.length(), bounds);
        assertTrue(bounds.width() <= shown.getWidth() - shown.getTotalPaddingLeft() - shown.getTotalPaddingRight());

        tab(2);
        while (main.getPagerAdapter().sectionThree.canAddNativeAd()) main.getPagerAdapter().sectionThree.addNativeAd(ad);
        main.getPagerAdapter().sectionThree.refreshAds();
        TableLayout skins = main.findViewById(R.id.skinsTable);
        View cell = skins.findViewById(R.id.nativeAdContainer1R);
        assertEquals("Install", ((TextView) cell.findViewById(R.id.nativeGet1T)).getText().toString());
        TableRow last = (TableRow) skins.getChildAt(skins.getChildCount() - 1);
        // After the ads, the last table row holds skin 8 followed by the ad cell.
        assertEquals(8, last.getChildAt(0).getTag());
        assertNotNull(last.getChildAt(1).findViewById(R.id.nativeAdContainer1R));
    }
}
