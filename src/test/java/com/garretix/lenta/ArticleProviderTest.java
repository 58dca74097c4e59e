/*
 * Tests ArticleProvider through the app's ContentResolver and provides insert(), a helper the
 * other tests use to store rows. The single test stores two urls and a repeat, then checks the
 * count, the default newest-first order, the default flags, an update and queries narrowed by an
 * item URI, the two MIME types, and deletes by item and by table.
 */
package com.garretix.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garretix.lenta.provider.ArticleDbHelper.Articles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticleProviderTest {

    /** Stores an article through the app's provider; its title is the url's last part. */
    static Uri insert(String url, long publishTime, String imageUrl) {
        ContentValues values = new ContentValues();
        values.put(Articles.URL, url);
        values.put(Articles.HOST, Uri.parse(url).getHost());
        values.put(Articles.TITLE, Uri.parse(url).getLastPathSegment());
        values.put(Articles.CATEGORY, "News");
        // The body is a small HTML paragraph and list, which the reader tests check on screen.
        values.put(Articles.TEXT, "<p>Body of " + url + "</p><ul><li>one</li></ul>");
        values.put(Articles.PUBLISH_TIME, publishTime);
        values.put(Articles.IMAGE_URL, imageUrl);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Articles.CONTENT_URI, values);
    }

    @Test
    public void storesEachUrlOnceAndWorksOnOneRowOrAll() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri older = insert("https://lenta.ru/older", 1000, null);
        Uri newer = insert("https://medportal.ru/newer", 2000, null);
        // The repeated url is ignored even with another publish time: insert returns null and two
        // rows remain.
        assertNull(insert("https://lenta.ru/older", 3000, null));

        Cursor all = resolver.query(Articles.CONTENT_URI, null, null, null, null);
        assertEquals(2, all.getCount());
        all.moveToFirst();
        // The default time sort puts newer (2000) before older (1000).
        assertEquals("https://medportal.ru/newer", all.getString(all.getColumnIndexOrThrow(Articles.URL)));
        assertEquals(1, all.getInt(all.getColumnIndexOrThrow(Articles.IS_NEW)));
        assertEquals(1, all.getInt(all.getColumnIndexOrThrow(Articles.IS_UNREAD)));

        ContentValues read = new ContentValues();
        read.put(Articles.IS_UNREAD, 0);
        assertEquals(1, resolver.update(older, read, null, null));
        assertEquals(1, resolver.query(Articles.CONTENT_URI, null, Articles.IS_UNREAD + "=?",
                new String[] {"1"}, null).getCount());
        // The item URI is and-ed with the selection; older is now read, so the unread test matches
        // nothing.
        assertEquals(0, resolver.query(older, null, Articles.IS_UNREAD + "=?", new String[] {"1"}, null).getCount());

        assertEquals(Articles.CONTENT_ITEM_TYPE, resolver.getType(newer));
        assertEquals(Articles.CONTENT_TYPE, resolver.getType(Articles.CONTENT_URI));
        assertEquals(1, resolver.delete(newer, null, null));
        // After newer's delete only older remains, so deleting the whole table removes exactly one
        // row.
        assertEquals(1, resolver.delete(Articles.CONTENT_URI, null, null));
    }
}
