/*
 * Tests the skin-unlock reminder. AlarmScheduler arms an alarm, and firing it unlocks the next
 * locked skin, 6, then 7, then 8. It then posts notification 1250, or, with MainActivity in front,
 * updates the skins table and shows a dialog instead. The alarm and notification shadows and the
 * AppPrefs preferences share the test's app, so each test can seed the stored next time, arm, fire
 * and inspect. Further tests cover rearming after boot, where a first alarm lands, reuse of a
 * stored time, cancelling, and rewards as a second way to unlock.
 */
package com.cydaren.digiclockyweatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.skins.SkinUnlockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Milliseconds in one minute, used to build times relative to System.currentTimeMillis().
     */
    private static final long MINUTE = 60 * 1000;
    private final Host host = new Host();
    /**
     * The shadow lets alarms set by the code under test be peeked at and fired by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Same file name as the code under test, and mode 0 is MODE_PRIVATE, so values written here
     * are the ones the scheduler reads.
     */
    private final SharedPreferences prefs = host.app.getSharedPreferences("AppPrefs", 0);

    private void fireReminder() {
        // Fires whichever alarm is next, then idles before the caller asserts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.idle();
    }

    private MainActivity openMainScreen() {
        // A placed widget makes MainActivity show its main screen instead of handing over to the
        // explanation.
        shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return main;
    }

    private long armedAt() {
        return alarms.peekNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void theReminderUnlocksASkinAndPostsItsPictureWhichOpensTheSkinsTab() throws Exception {
        prefs.edit().putInt("CurrentTab", 0).apply();
        // Arms a first alarm, which otherwise lands the next day; the stored time is then pulled
        // back to now before firing.
        new AlarmScheduler(host.app).schedule();
        prefs.edit().putLong("NextNotificationTime", System.currentTimeMillis()).apply(); // its time has come
        fireReminder();
        assertTrue(SkinUnlockManager.getInstance(host.app).isUnlocked(6));
        // The alarm is armed again about 14 hours ahead. One minute of slack covers time passing
        // during the test.
        assertTrue(armedAt() >= System.currentTimeMillis() + 14 * 60 * MINUTE - MINUTE);
        Notification notification = shadowOf(notifications).getNotification(1250);
        // The posted notification carries a big picture whose centre pixel must equal the fixed
        // colour below.
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(0xFF6D4C41, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

        notification.contentIntent.send();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        // A widget is placed before the activity is built, so the intent opens the main screen,
        // which must show tab 2, although CurrentTab was 0.
        shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(DigiClockWeatherWidgetProvider.class, R.layout.design_1_layout_n);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(2, main.viewPager.getCurrentItem());
    }

    @Test
    public void withTheAppInFrontTheSkinsTileChangesAndTheNewSkinDialogShows() {
        MainActivity main = openMainScreen();
        TableLayout skins = main.findViewById(R.id.skinsTable);
        // A locked skin's tile is some other view type, and it becomes an ImageView once unlocked.
        assertFalse(skins.findViewWithTag(6) instanceof ImageView);
        fireReminder();
        assertTrue(skins.findViewWithTag(6) instanceof ImageView);
        assertEquals(main.getString(R.string.alert_text_new_skin_unlocked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With the app in front, the dialog takes the place of the notification.
        assertNull(shadowOf(notifications).getNotification(1250));
    }

    @Test
    public void bootRearmsOnlyWhileSkinsAreLockedAndTheLastUnlockArmsNoMore() {
        // A boot arms the reminder without unlocking anything.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertFalse(SkinUnlockManager.getInstance(host.app).isUnlocked(6));
        for (int skin = 6; skin <= 8; skin++) {
            fireReminder();
            // Firing for skins 6 and 7 leaves an alarm armed; the firing that unlocks skin 8
            // leaves none.
            assertEquals(skin < 8, alarms.peekNextScheduledAlarm() != null);
        }
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        // With every skin unlocked, a boot arms nothing.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aFirstArmingLandsTomorrowBetweenTenAndEightPm() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Covers each whole-hour offset from GMT-12 to GMT+14, so the 10:00 to 20:00 window is
            // checked in local time everywhere. finally restores the default zone so later tests
            // are unaffected.
            for (int offset = -12; offset <= 14; offset++) {
                // %+03d writes a sign and two digits; for example, -5 gives GMT-05:00.
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
                // Clearing removes any stored time, so each schedule() is a first arming.
                prefs.edit().clear().apply();
                new AlarmScheduler(host.app).schedule();
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(armedAt());
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
                int hour = at.get(Calendar.HOUR_OF_DAY);
                assertTrue("GMT" + offset + " at " + hour, hour >= 10 && hour < 20);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aStoredCountdownIsKeptUnlessWithinFiveMinutesAndAFreshInstanceCancelsIt() {
        long inAnHour = System.currentTimeMillis() + 60 * MINUTE;
        prefs.edit().putLong("NextNotificationTime", inAnHour).apply();
        new AlarmScheduler(host.app).schedule();
        // A stored time an hour away is used exactly.
        assertEquals(inAnHour, armedAt());

        long before = System.currentTimeMillis();
        prefs.edit().putLong("NextNotificationTime", before + 2 * MINUTE).apply();
        new AlarmScheduler(host.app).schedule();
        // A stored time two minutes away is pushed to five minutes from now; the range allows for
        // time passing between the two clock reads.
        assertTrue(armedAt() >= before + 5 * MINUTE && armedAt() <= System.currentTimeMillis() + 5 * MINUTE);

        // A new instance removes the alarm armed through an earlier one.
        new AlarmScheduler(host.app).cancel();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aGrantedRewardUnlocksThePendingSkinAndTheLastOneCancelsTheReminder() {
        MainActivity main = openMainScreen();
        TableLayout skins = main.findViewById(R.id.skinsTable);
        for (int skin = 6; skin <= 8; skin++) {
            View locked = skins.findViewWithTag(skin);
            locked.performClick();
            // The tap on a locked skin makes it the pending one, and a reward with the app's
            // reward id unlocks it; after skin 8, no alarm remains.
            main.onRewardGranted(main.getString(R.string.rewardId));
            assertTrue(skins.findViewWithTag(skin) instanceof ImageView);
            assertEquals(skin < 8, alarms.peekNextScheduledAlarm() != null);
        }
    }
}
