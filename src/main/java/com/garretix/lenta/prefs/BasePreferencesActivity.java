/*
 * Base settings screen that reapplies the user's saved screen orientation each time the screen
 * resumes, reading it from the default shared preferences loaded in onCreate.
 */
package com.garretix.lenta.prefs;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class BasePreferencesActivity extends PreferenceActivity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference is stored as a string, so it is parsed here; the default "0" falls
        // through to the user orientation, and a non-numeric value would throw
        // NumberFormatException.
        int orientationPref = Integer.valueOf(prefs.
                getString("orientationPref", "0"));
        // Value 1 locks portrait and 2 locks landscape; any other number lets the device decide.
        switch (orientationPref) {
            case 1:
                setRequestedOrientation(ActivityInfo.
                        SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.
                        SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.
                        SCREEN_ORIENTATION_USER);
                break;
        }
    }
}
