/*
 * Base activity for the app's screens: onCreate loads the default shared preferences, and each
 * onResume applies the orientation chosen in settings, so a changed setting takes effect on
 * returning to any screen. Subclasses also get the shared ImageLoader instance.
 */
package com.garretix.lenta.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;

public class BaseActivity extends Activity {
	protected SharedPreferences prefs;
	
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	// The preference is stored as a string: "1" locks portrait, "2" locks landscape, and any
    	// other number, including the default "0", lets the user's rotation decide.
    	int orientation = Integer.valueOf(prefs.getString("orientationPref", "0"));
    	if (orientation == 1) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	} else if (orientation == 2) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	} else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    	}
	}
}
