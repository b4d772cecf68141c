package com.cydaren.digiclockyweatherwidget.skins;

import android.content.Context;
import android.content.SharedPreferences;

import com.DigitClockKING.R;

import java.util.HashSet;

/**
 * Manages locked/unlocked state for skins.
 * Default unlocked skins (IDs 1 through num_of_unlocked_backgrounds) are unlocked for everyone.
 * Further unlocked skin IDs are kept as a string set in shared preferences.
 */
public class SkinUnlockManager {
    /**
     * One instance per process. The first getInstance call creates it, and any Context passed to
     * later calls is ignored.
     */
    private static SkinUnlockManager instance;
    private SharedPreferences prefs;

    private String unlockedKey;
    private HashSet<String> unlockedSkins;
    private HashSet<String> defaultUnlocked;

    private int totalSkins;
    private int unlockedCount;

    private SkinUnlockManager() {
    }

    private SkinUnlockManager(Context context) {
        prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        totalSkins = Integer.parseInt(context.getString(R.string.total_num_of_backgrounds));
        unlockedCount = Integer.parseInt(context.getString(R.string.num_of_unlocked_backgrounds));
        unlockedKey = context.getString(R.string.key_UnlockedSkins);

        defaultUnlocked = new HashSet<>();
        // IDs are 1-based. If num_of_unlocked_backgrounds is 3, the default set is "1", "2", "3".
        for (int i = 0; i < unlockedCount; i++) {
            defaultUnlocked.add(String.valueOf(i + 1));
        }
        // A stored set fully replaces the defaults. It is copied into a new HashSet so that later
        // adds change only this copy, not the set the preferences returned.
        unlockedSkins = new HashSet<>(prefs.getStringSet(context.getString(R.string.key_UnlockedSkins), defaultUnlocked));
    }

    public static SkinUnlockManager getInstance(Context context) {
        if (instance == null) {
            instance = new SkinUnlockManager(context);
        }
        return instance;
    }

    /** Unlocks skins up to the count stored under the NumberOfUnlockedBackgrounds key, if present */
    public void refreshUnlocked(Context context) {
        if (prefs.contains("NumberOfUnlockedBackgrounds")) {
            int currentUnlocked = prefs.getInt("NumberOfUnlockedBackgrounds", unlockedCount);
            // Compares the number of IDs already unlocked against the stored count, and writes
            // only when the set is smaller.
            if (unlockedSkins.size() < currentUnlocked) {
                // Adds the IDs above the defaults up to the stored count. With 3 defaults and a
                // stored 5, this adds "4" and "5". IDs already present are ignored by the set.
                for (int i = unlockedCount + 1; i <= currentUnlocked; i++) {
                    unlockedSkins.add(String.valueOf(i));
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet(unlockedKey, unlockedSkins);
                editor.apply();
            }
        }
    }

    public int getTotalSkins() {
        return totalSkins;
    }

    public boolean isUnlocked(int skinNumber) {
        return unlockedSkins.contains(String.valueOf(skinNumber));
    }

    public boolean hasLockedSkins() {
        return unlockedSkins.size() < totalSkins;
    }

    private int pendingUnlock = -1;

    /** Stage an unlock — stored only when commitPendingUnlock is called */
    public void setPendingUnlock(int skinNumber) {
        pendingUnlock = skinNumber;
    }

    /** Commit the pending unlock, if any, and persist it */
    public void commitPendingUnlock() {
        // A value of zero or below means nothing is staged. Committing resets it to -1, so a
        // second call does nothing.
        if (pendingUnlock > 0) {
            unlockedSkins.add(String.valueOf(pendingUnlock));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(unlockedKey, unlockedSkins);
            editor.apply();
            pendingUnlock = -1;
        }
    }

    /** Find the first locked skin number available */
    public int getFirstLockedSkin() {
        for (int i = unlockedCount; i <= totalSkins; i++) {
            if (!unlockedSkins.contains(String.valueOf(i))) {
                return i;
            }
        }
        return -1; // All unlocked
    }
}
