/*
 * Builds its only view in code: a TextView holding the app's name followed by the installed
 * version name.
 */
package com.garretix.lenta.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.garretix.lenta.R;

/** Shows the app's name and version. */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// Stays empty if the lookup fails, and the text then shows the app name and a trailing
		// space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the running package is always installed
		}
		text.setText(getString(R.string.app_name) + " " + version);
		setContentView(text);
	}
}
