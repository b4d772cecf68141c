package com.cydaren.digiclockyweatherwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Arms the one RTC_WAKEUP alarm that delivers SHOW_NOTIFICATION to AlarmReceiver. The trigger time
 * is kept in AppPrefs under "NextNotificationTime", so re-arming after a reboot continues the same
 * countdown.
 */
public class AlarmScheduler {
    public PendingIntent alarmIntent;
    public AlarmManager alarmManager;
    public Context context;

    public AlarmScheduler(Context ctx) {
        context = ctx;
    }


    public void schedule() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.DigitClockKING.AlarmService.action.SHOW_NOTIFICATION");
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long now = System.currentTimeMillis();
        long next;
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        if (prefs.contains("NextNotificationTime")) {
            // Alarm has already been counting down till next event
            next = prefs.getLong("NextNotificationTime", 0);
            // A stored time is kept only if it is more than 5 minutes ahead. For example, a stored
            // 10:03 with now at 10:00 becomes 10:05.
            if (now > next - (5*60*1000)) {
                // Stored time has passed or is too close, use 5 minutes from now
                next = now + (5*60*1000);
            }
        } else {
            // Alarm hasn't been scheduled yet, the delay depends on the current hour of day
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int when;
            // Each branch lands the alarm between 10:00 and 20:00 the next day. For example, 08:00
            // + 34 h = 18:00, 15:00 + 24 h = 15:00, and 21:00 + 14 h = 11:00.
            if (hour < 10) when = 34;
            else if (hour < 20) when = 24;
            else when = 14;
            // This is int arithmetic: 34 h = 122,400,000 ms, which fits well within int range.
            next = now + when * 60 * 60 * 1000;
        }

        // Store the trigger time
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("NextNotificationTime", next);
        edit.apply();

        alarmManager.set(AlarmManager.RTC_WAKEUP, next, alarmIntent);
    }


    /**
     * This also works on a fresh instance. FLAG_NO_CREATE finds an existing matching
     * PendingIntent, or returns null when none is armed. The fields are then cleared, so
     * schedule() has to rebuild them.
     */
    public void cancel() {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmIntent == null) {
            // Look up the pending intent of an alarm scheduled by another instance
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("com.DigitClockKING.AlarmService.action.SHOW_NOTIFICATION");
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        }
        if (alarmIntent != null) alarmManager.cancel(alarmIntent);
        alarmIntent = null;
        alarmManager = null;
    }

}
