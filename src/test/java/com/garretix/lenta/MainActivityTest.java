/*
 * End-to-end tests of the launcher against a local HTTP server. start() serves a directory through
 * FeedServer, points the http proxy properties at it so the feed's host is reached there, makes
 * AsyncTasks run inline, builds MainActivity and idles the main looper so onPostExecute runs.
 * tearDown clears the proxy properties and stops the server after each test. One test checks the
 * stored rows, the reader intent and a second launch on an unchanged feed; the other expects the
 * error toast and no reader.
 */
package com.garretix.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.garretix.lenta.provider.ArticleDbHelper.Articles;
import com.garretix.lenta.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /** Serves dir as the feed's host, through the proxy setting, and starts the launcher. */
    private MainActivity start(String dir) throws IOException {
        // Port 0 lets the system pick a free port, which is then read back for the proxy setting.
        server = FeedServer.start(0, new File(dir));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers onPostExecute, which was posted to the main looper, so the toast or the reader
        // intent is in place.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void storesTheFeedAndOpensTheReaderOnIt() throws IOException {
        MainActivity activity = start("stubs/feed");

        Cursor rows = app.getContentResolver().query(Articles.CONTENT_URI, null, null, null, null);
        assertEquals(3, rows.getCount());
        // In the default time order the second row is the medportal article, and its TEXT holds
        // the item's description.
        rows.moveToPosition(1);
        assertEquals("medportal.ru", rows.getString(rows.getColumnIndexOrThrow(Articles.HOST)));
        assertEquals("Doctors advise getting vaccinated before the holidays.",
                rows.getString(rows.getColumnIndexOrThrow(Articles.TEXT)));
        String ids = "";
        // Builds the expected id list in the same time order and comma-joined form that
        // MainActivity sends.
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
            ids += (ids.isEmpty() ? "" : ",") + rows.getLong(rows.getColumnIndexOrThrow(Articles._ID));
        }

        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(Consts.VIEW_ARTICLE, reader.getAction());
        assertEquals(ids, reader.getStringExtra("ids"));
        assertEquals(0, reader.getIntExtra("position", -1));
        assertEquals(Articles.SORT_ORDER_TIME, reader.getStringExtra("sort_order"));
        // Null means no toast was shown at all, so the refresh did not fail.
        assertNull(ShadowToast.getLatestToast());

        // the unchanged feed answers 304: the stored articles open again
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ids, shadowOf(again).getNextStartedActivity().getStringExtra("ids"));
    }

    @Test
    public void aFailingFeedShowsTheErrorAndOpensNothing() throws IOException {
        // Served from src/test, the feed request fails, as the toast shows, and with no stored
        // rows no reader is started.
        MainActivity activity = start("src/test");

        assertEquals(Consts.ERROR_SITE_BUSY, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
