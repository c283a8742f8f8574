/*
 * Stores a preferred screen orientation in private shared preferences and applies it to an
 * activity. Callers can also pin the activity to its current orientation for a while.
 * setAllowRotation(false) increments a counter and setAllowRotation(true) decrements it. The
 * stored preference returns only when the count drops back to zero. applyOrientationSettings
 * reapplies whichever state is active: the pin while the count is positive, otherwise the
 * preference.
 */
package com.dortevex.android.layout;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class ScreenOrientationHandler {
    
    public static final String OrientationPref = "OrientationPref";
    public static final String ScreenOrientationPrefs = "ScreenOrientation";
    
    /**
     * Outstanding pin requests. It never goes negative, because a true call at zero is ignored.
     */
    private int mRotationPreventsCounter = 0;

    public void setOrientationSettings(Activity a, int pref) {
        SharedPreferences prefs = a.getSharedPreferences(ScreenOrientationPrefs, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(OrientationPref, pref);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public int getOrientationSettings(Activity a) {
        SharedPreferences prefs = a.getSharedPreferences(ScreenOrientationPrefs, Context.MODE_PRIVATE);
        // Sensor portrait is used when nothing has been stored.
        int res = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        if (prefs != null) {
            res = prefs.getInt(OrientationPref, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        return res;
    }

    /**
     * Uses a counter to know if the activity should allow rotate or
     * keep it fixed at the current orientation.
     */
    public synchronized void setAllowRotation(Activity a, boolean allowRotation) {
        if (allowRotation && mRotationPreventsCounter > 0){
            mRotationPreventsCounter--;
            if (mRotationPreventsCounter == 0){
                a.setRequestedOrientation(getOrientationSettings(a));
            }
        } else if (!allowRotation){
            // Only the first pin captures the orientation; nested calls just count. For example,
            // false, false, true leaves the count at 1 and the screen still fixed.
            if (mRotationPreventsCounter == 0) {
                a.setRequestedOrientation(getCurrentOrientation(a));
            }
            mRotationPreventsCounter++;
        }
    }
    
    /**
     * The fixed orientation the activity is shown in now (SCREEN_ORIENTATION_LOCKED needs API 18).
     */
    private static int getCurrentOrientation(Activity a) {
        // Any configuration other than landscape maps to portrait.
        return a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public void applyOrientationSettings(Activity a) {
        // While pinned, the activity is locked again to its current orientation instead of the
        // preference.
        if (mRotationPreventsCounter > 0) {
            a.setRequestedOrientation(getCurrentOrientation(a));
        } else if (screenOrientationChangeNeeded(a)) {
            a.setRequestedOrientation(getOrientationSettings(a));
        }
    }

    /**
     * Tells whether the activity's requested orientation differs from the
     * orientation stored in the user's settings.
     */
    public boolean screenOrientationChangeNeeded(Activity a) {
        final int userOrientationSettings = getOrientationSettings(a);
        final int activityOrientationSettings = a.getRequestedOrientation();

        return activityOrientationSettings != userOrientationSettings;
    }
    
}
