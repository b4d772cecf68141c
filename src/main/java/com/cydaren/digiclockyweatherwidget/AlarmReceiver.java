package com.cydaren.digiclockyweatherwidget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.DigitClockKING.R;
import com.cydaren.digiclockyweatherwidget.skins.SkinUnlockManager;

/**
 * Handles two broadcasts: boot, which only re-arms the reminder, and the reminder alarm, which
 * unlocks one skin and re-arms itself while locked skins remain.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SkinUnlockManager manager = SkinUnlockManager.getInstance(context);

        // Read before the action is checked. On the alarm path only a positive value is treated as
        // a skin to unlock.
        int first = manager.getFirstLockedSkin();
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // On boot completed, schedule only
            if (manager.hasLockedSkins()) scheduleAlarm(context);
        } else if (intent.getAction().equalsIgnoreCase("com.DigitClockKING.AlarmService.action.SHOW_NOTIFICATION")) {
            // On alarm received, unlock the first locked background, and then reschedule if needed
            if (first > 0) {
                // Mark the background as pending and unlock it right away
                manager.setPendingUnlock(first);
                // The unlock is committed before the reschedule check, so hasLockedSkins() already
                // excludes this skin. Without it the last skin would re-arm one more alarm.
                manager.commitPendingUnlock();

                // Reschedule if there are more to unlock. The stored trigger time is the one that has
                // just passed, so it is dropped and the next reminder lands the next day.
                if (manager.hasLockedSkins()) {
                    prefs.edit().remove("NextNotificationTime").apply();
                    scheduleAlarm(context);
                }

                // If user is already looking at our app show the dialog right away
                if (MainActivity.instance != null) {
                    // Refresh the skins page, then show the dialog
                    if (MainActivity.instance.pagerAdapter != null && MainActivity.instance.pagerAdapter.sectionThree != null)
                        MainActivity.instance.pagerAdapter.sectionThree.onSkinUnlocked(first);
                    MainActivity.instance.showNewSkinDialog();
                } else {
                    // If user is not looking at our app, just show notification
                    Intent i = new Intent(context, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK opens MainActivity in a fresh task rather
                    // than on top of an old back stack.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                    String contentTitle = context.getString(R.string.notification_from_backgrounds);
                    // Find the drawable of the unlocked skin for the big picture
                    int bgResource = context.getResources().getIdentifier("skin" + first, "drawable", context.getPackageName());
                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), bgResource);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(contentTitle)
                            .setContentText(context.getString(R.string.notification_main_text))
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bm));
                    mBuilder.setContentIntent(pendingIntent);

                    mBuilder.addAction(R.drawable.ic_launcher, context.getString(R.string.notification_icon_text), pendingIntent);

                    NotificationManager mNotificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed id means each new unlock notification replaces the previous one
                    // instead of stacking.
                    mNotificationManager.notify(1250, mBuilder.build());

                    // Remember what happened for the next app start
                    SharedPreferences.Editor edit = prefs.edit();
                    // This drops the trigger time that scheduleAlarm stored just above. The alarm
                    // already handed to AlarmManager stays armed. A later schedule() call will
                    // fall back to the hour-of-day delay.
                    if (prefs.contains("NextNotificationTime")) edit.remove("NextNotificationTime");

                    edit.putInt("NumberOfUnlockedBackgrounds", first);
                    // Tab 2 is the tab setupPager opens on the next start.
                    edit.putInt("CurrentTab", 2);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Cancelling first keeps a single pending alarm. Both calls build the same component, action
     * and request code 0, so they address the same PendingIntent.
     */
    void scheduleAlarm(Context context) {
        // Schedule a new alarm
        AlarmScheduler alarm = new AlarmScheduler(context);
        alarm.cancel();
        alarm.schedule();
    }
}
