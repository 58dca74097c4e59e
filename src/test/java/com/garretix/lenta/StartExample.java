/*
 * Runs the app end to end under Robolectric: start() launches the main screen, waits until it
 * either starts the reader or shows a toast, then builds the reader from that intent and prints
 * the fields of one page using ArticleActivityTest helpers.
 */
package com.garretix.lenta;

import static com.garretix.lenta.ArticleActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garretix.lenta.ui.ArticleActivity;
import com.garretix.lenta.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as the Android host: launches MainActivity, lets its refresh
 * finish, opens the reader it started and prints the page shown. README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws InterruptedException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent reader = null;
        // Polls for at most 300 rounds of 100 ms, about 30 seconds, and stops early once an intent
        // or a toast appears.
        for (int i = 0; i < 300 && reader == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            // Idling the main looper runs work posted to the main thread, which the refresh needs
            // before any activity start can be seen.
            shadowOf(Looper.getMainLooper()).idle();
            reader = shadowOf(launcher).getNextStartedActivity();
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // No intent means a timeout or a toast, so there is no reader to open.
        if (reader == null) return;

        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, reader).setup().get();
        ViewGroup pager = activity.findViewById(R.id.article_view_pager);
        View page = ArticleActivityTest.page(pager, 1);
        System.out.println(text(page, R.id.current_count) + " / " + text(page, R.id.total_count)
                + "  " + text(page, R.id.category) + "\n" + text(page, R.id.title) + "\n"
                + text(page, R.id.date) + "\n" + text(page, R.id.body));
    }
}
