/*
 * Settings screen built from the preferences XML, with click handlers that open confirmation
 * dialogs, the about screen or the store page. Confirming a dialog starts a CacheClearTask. The
 * task either deletes every article row through the content provider or deletes the files in the
 * cache directory, then removes the saved lastModified value. The task registers itself in
 * cacheClearTask so that onDestroy can close its progress dialog if the window goes away first.
 */
package com.garretix.lenta.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.garretix.lenta.Consts;
import com.garretix.lenta.R;
import com.garretix.lenta.provider.ArticleDbHelper;
import com.garretix.lenta.ui.AboutActivity;
import com.garretix.lenta.utils.Utils;

import java.io.File;

public class PreferencesActivity extends BasePreferencesActivity {

    /**
     * Task type codes passed to CacheClearTask.execute and checked in doInBackground; they only
     * need to differ from each other.
     */
    private static final int TYPE_CLEAR_TABLE = 3;
    private static final int TYPE_DELETE_FILES = 4;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_CLEAR_ARTICLES = 0;
    private static final int DIALOG_CLEAR_CACHE = 1;
    // the last cleanup started, whose progress dialog belongs to this activity's window
    private CacheClearTask cacheClearTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "PreferencesActivity: onCreate()");
        super.onCreate(savedInstanceState);

        // The keys looked up below must exist in this XML, since each result is used without a
        // null check.
        addPreferencesFromResource(R.xml.preferences);

        Preference clearArticles = findPreference("cacheArticlePref");
        clearArticles.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showDialog(DIALOG_CLEAR_ARTICLES);
                        return true;
                    }
                });

        Preference clearCache = findPreference("cacheFilesPref");
        clearCache.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showDialog(DIALOG_CLEAR_CACHE);
                        return true;
                    }
                });

        Preference about = findPreference("aboutPref");
        about.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(getBaseContext(), AboutActivity.class);
                        startActivity(i);
                        return true;
                    }
                });

        // for feedback we redirect user to Play Market application page
        Preference feedback = findPreference("feedbackPref");
        feedback.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // no market application to handle the link
                            Toast.makeText(getApplicationContext(), R.string.error_no_market, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Both dialogs share this non-cancelable builder, so they can only be closed with the
        // buttons; "no" just cancels, and "yes" is set per case below.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setCancelable(false).
                setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // An id not handled in the switch returns null.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_CLEAR_ARTICLES:
                builder.setMessage(R.string.dialog_clear_articles_message).
                        setTitle(R.string.dialog_clear_articles_header).
                        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // An AsyncTask can run only once, so each confirmation creates a
                                // new task.
                                new CacheClearTask().execute(TYPE_CLEAR_TABLE);
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_CLEAR_CACHE:
                builder.setMessage(R.string.dialog_clear_files_message).
                        setTitle(R.string.dialog_clear_files_header).
                        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                new CacheClearTask().execute(TYPE_DELETE_FILES);
                            }
                        });

                dialog = builder.create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // a cleanup still running goes on, but its progress dialog goes with this window
        if (cacheClearTask != null) cacheClearTask.dialog.dismiss();
        super.onDestroy();
    }

    // internal class for executing cache cleanup
    public class CacheClearTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Set in onPreExecute and read by onPostExecute and the activity's onDestroy.
         */
        ProgressDialog dialog;

        protected void onPreExecute() {
            // before execution we open the dialog with progress bar
            dialog = ProgressDialog.show(PreferencesActivity.this, null,
                    getString(R.string.dialog_clear_cache_progress), true);
            // A later task overwrites this reference, so onDestroy only dismisses the dialog of
            // the most recently started cleanup.
            cacheClearTask = this;
        }

        protected Void doInBackground(Integer... type) {
            // Only the first argument is used; execute is always given exactly one type code here.
            Integer cacheType = type[0];

            // cacheType is unboxed for these comparisons, so == compares values rather than
            // Integer identity.
            if (cacheType == TYPE_CLEAR_TABLE) {
                // deleting database records
                getContentResolver().delete(ArticleDbHelper.Articles.CONTENT_URI, null, null);
            } else if (cacheType == TYPE_DELETE_FILES) {
                // deleting files in cache directory
                deleteFiles();
            }
            return null;
        }

        protected void onPostExecute(Void params) {
            // resetting last modification mark and closing progress dialog
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("lastModified");
            // commit writes synchronously on the UI thread before the dialog closes.
            editor.commit();
            // The progress dialog opened in onPreExecute is closed here, after the preference has
            // been committed, unless onDestroy closed it first; dismissing it again does nothing.
            dialog.dismiss();
        }

        // method for cache files cleanup
        private void deleteFiles() {
            // The counter is only incremented when DEBUG is on, which is also the only time it is
            // logged.
            int counter = 0;
            File dir = Utils.getCacheDirectory(getBaseContext());

            if (dir.exists() && dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    // File.delete removes files and empty directories, so a non-empty subdirectory
                    // would stay and is not counted.
                    boolean isDeleted = new File(dir, children[i]).delete();
                    if (isDeleted && Consts.DEBUG) {
                        Log.d(Consts.LOG_TAG, "Removed file: " + children[i]);
                        counter++;
                    }
                }
                if (Consts.DEBUG) Log.i(Consts.LOG_TAG, "Number of files removed: " + counter);
            }
        }
    }
}
