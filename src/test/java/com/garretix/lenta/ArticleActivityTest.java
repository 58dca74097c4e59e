/*
 * Robolectric tests of ArticleActivity. setUp stores three articles with publish times 2000, 3000
 * and 1000 through the provider. open() first writes orientationPref and then starts the reader
 * with their ids newest first, the chosen position and the chosen sort order. Pages are found by
 * the 1-based number each one shows, not by child index. The tests check titles, bodies and dates,
 * which article the read flag moves on, the orientation chosen for "0", "1" and "2", the share
 * intent, the text-size dialog and which pages ask the image loader for an image.
 */
package com.garretix.lenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garretix.lenta.provider.ArticleDbHelper.Articles;
import com.garretix.lenta.ui.ArticleActivity;
import com.garretix.lenta.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {
    /**
     * Only lenta's article gets this image; medportal's row stores the text "None" and oldest
     * stores null, and both pages hide the image view.
     */
    private static final String IMAGE_URL = "http://cdn.lenta.ru/images/sample.png";
    private Uri lenta;
    private Uri medportal;
    private Uri oldest;
    private ArticleActivity activity;
    private ViewPager pager;
    /**
     * Defaults to time order and position 0; a test changes them before calling open().
     */
    private String sortOrder = Articles.SORT_ORDER_TIME;
    private int position;

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so the reader's loading is finished when
        // setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The insert order differs from the time order: ids rise medportal, lenta, oldest, while
        // the times are 2000, 3000 and 1000.
        medportal = ArticleProviderTest.insert("https://medportal.ru/flu", 2000, "None");
        lenta = ArticleProviderTest.insert("https://lenta.ru/library", 3000, IMAGE_URL);
        oldest = ArticleProviderTest.insert("https://lenta.ru/snow", 1000, null);
    }

    private void open(String orientationPref) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("orientationPref", orientationPref).commit();
        // The ids are passed newest first: lenta at 3000, medportal at 2000, oldest at 1000.
        Intent intent = new Intent(Consts.VIEW_ARTICLE)
                .putExtra("ids", ContentUris.parseId(lenta) + "," + ContentUris.parseId(medportal) + "," + ContentUris.parseId(oldest))
                .putExtra("position", position)
                .putExtra("sort_order", sortOrder);
        activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        pager = activity.findViewById(R.id.article_view_pager);
    }

    private View page(int n) {
        return page(pager, n);
    }

    /** The pager's page that shows the 1-based number n. */
    static View page(ViewGroup pager, int n) {
        // Throws AssertionError when no child shows n, for example when the pager has not created
        // that page.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (text(child, R.id.current_count).equals(String.valueOf(n))) return child;
        }
        throw new AssertionError("no page " + n);
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int isUnread(Uri uri) {
        // The uri is an item URI, so the cursor holds only that one row.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        return c.getInt(c.getColumnIndexOrThrow(Articles.IS_UNREAD));
    }

    @Test
    public void showsTheArticlesNewestFirstAndMarksTheOpenedOneRead() {
        open("1");
        // The value "1" maps to portrait; the other tests cover "2" for landscape and "0" for the
        // user's choice.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        View first = page(1);
        assertEquals("News", text(first, R.id.category));
        assertEquals("3", text(first, R.id.total_count));
        assertEquals("library", text(first, R.id.title));
        assertEquals(Utils.format(3000), text(first, R.id.date));
        assertEquals("Body of https://lenta.ru/library\n\none\n\n", text(first, R.id.body));
        View second = page(2);
        assertEquals("flu", text(second, R.id.title));
        assertEquals("<p>Body of https://medportal.ru/flu</p><ul><li>one</li></ul>\n", text(second, R.id.body));
        // Only the opened page's article is marked read; medportal, on the next page, stays
        // unread.
        assertEquals(0, isUnread(lenta));
        assertEquals(1, isUnread(medportal));
    }

    @Test
    public void theCallersSortOrderAndPositionChooseTheOpenedArticle() {
        // As the asserts show, this order puts lenta second and medportal third, so position 2
        // opens medportal and leaves oldest unread.
        sortOrder = Articles.SORT_ORDER_ID;
        position = 2;
        open("0");
        assertEquals(2, pager.getCurrentItem());
        assertEquals("library", text(page(2), R.id.title));
        assertEquals("flu", text(page(3), R.id.title));
        assertEquals(0, isUnread(medportal));
        assertEquals(1, isUnread(oldest));
    }

    @Test
    public void aSwipeMarksTheSettledPageReadAndBackReportsIt() {
        open("2");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        pager.beginFakeDrag();
        // Dragging left by 70% of the width is enough for the pager to settle on the next page.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        // Lets the settle animation run to its end before the scroll is finished below.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // what drawing does: the first call scrolls to the page, the next finds the scroll done
        pager.computeScroll();
        pager.computeScroll();
        // Runs the callbacks posted by the page change, including the one that marks the article
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(0, isUnread(medportal));
        assertEquals(1, isUnread(oldest));

        // Back reports the shown article's id and position with should_scroll set, and finishes
        // the reader.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(ContentUris.parseId(medportal), result.getLongExtra("id", -1));
        assertEquals(1, result.getIntExtra("position", -1));
        assertTrue(result.getBooleanExtra("should_scroll", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheTitleAndUrlThroughAChooser() {
        open("0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text is the quoted title, a dash and the url.
        assertEquals("\"library\" - https://lenta.ru/library", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theChosenTextSizeIsStoredAndRestylesThePages() {
        open("0");
        shadowOf(activity).clickMenuItem(R.id.menu_text_size);
        // Choosing item 0 stores textSize 0, which maps to the large title size checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("textSize", -1));
        float large = activity.getResources().getDimension(R.dimen.title_text_size_large);
        // Page 2 is not the current page, so this shows the new size also reaches pages that were
        // already built.
        assertEquals(large, ((TextView) page(2).findViewById(R.id.title)).getTextSize(), 0.01f);
    }

    @Test
    public void theImageIsAskedForOnlyWhereTheArticleHasOne() {
        open("0");
        ImageView image = page(1).findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Compares only the start of the loader's key for the view, which begins with the
        // article's image url.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(image).startsWith(IMAGE_URL));
        assertEquals(View.GONE, page(2).findViewById(R.id.image).getVisibility());
    }
}
