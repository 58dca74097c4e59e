/*
 * Robolectric tests of PreferencesActivity: clearing the articles, clearing the image cache, the
 * about and feedback entries, and the orientation chosen from orientationPref. open() stores the
 * orientation value before building the activity. click() calls a preference's click listener
 * directly, and answerYes() presses the confirmation's positive button, then idles the main looper
 * so the work posted back completes. setUp makes AsyncTasks run inline, except in the test that
 * queues them so it can recreate the screen while a cleanup is pending.
 */
package com.garretix.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.garretix.lenta.prefs.PreferencesActivity;
import com.garretix.lenta.provider.ArticleDbHelper.Articles;
import com.garretix.lenta.ui.AboutActivity;
import com.garretix.lenta.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private PreferencesActivity activity;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void open(String orientationPref) {
        prefs.edit().putString("orientationPref", orientationPref).commit();
        activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    private void click(String key) {
        Preference preference = activity.findPreference(key);
        // Calls the listener directly instead of clicking a row of the preference list.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets results posted back to the main looper run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearArticlesDeletesEveryRowAndTheLastModifiedMark() {
        open("1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ArticleProviderTest.insert("https://lenta.ru/a", 1000, null);
        ArticleProviderTest.insert("https://lenta.ru/b", 2000, null);
        // A stored mark is set so the test can show the cleanup removes it as well as the rows.
        prefs.edit().putString("lastModified", "Thu, 17 Dec 2026 10:00:00 GMT").commit();
        click("cacheArticlePref");
        answerYes();
        assertEquals(0, app.getContentResolver().query(Articles.CONTENT_URI, null, null, null, null).getCount());
        assertFalse(prefs.contains("lastModified"));
    }

    @Test
    public void aCleanupThatOutlivesItsScreenDropsTheProgressDialogWithIt() {
        List<Runnable> running = new ArrayList<>();
        // Replaces setUp's inline executor: tasks now wait in running, so the cleanup stays
        // pending while the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        activity = controller.get();
        prefs.edit().putString("lastModified", "Thu, 17 Dec 2026 10:00:00 GMT").commit();
        click("cacheArticlePref");
        answerYes();
        // The latest dialog is the one shown after the confirmation, while the queued cleanup
        // waits.
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.recreate();
        // Recreating the activity has dismissed the old screen's dialog before the task finished.
        assertFalse(progress.isShowing());
        // Runs the queued background work only after the recreation, then delivers its result; the
        // mark is still cleared.
        running.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("lastModified"));
    }

    @Test
    public void clearCacheFilesEmptiesTheImageCache() throws IOException {
        open("2");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The file is placed in the image loader's cache folder, which the cleanup is expected to
        // empty.
        File cached = new File(Utils.getCacheDirectory(app), "image");
        assertTrue(cached.createNewFile());
        click("cacheFilesPref");
        answerYes();
        assertFalse(cached.exists());
    }

    @Test
    public void aboutAndFeedbackOpenTheirScreens() {
        open("0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        click("aboutPref");
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click("feedbackPref");
        Intent market = shadowOf(activity).getNextStartedActivity();
        // Feedback opens the store page for the app's own package.
        assertEquals("market://details?id=com.garretix.lenta", market.getDataString());

        // With checkActivities on, starting an activity that nothing resolves fails, so the second
        // feedback click shows error_no_market.
        shadowOf(app).checkActivities(true);
        click("feedbackPref");
        assertEquals(app.getString(R.string.error_no_market), ShadowToast.getTextOfLatestToast());
    }
}
