/*
 * On launch, RefreshTask runs off the main thread: it downloads and parses the feed, inserts each
 * article through the content provider, and then reads back every stored row id in time order.
 * Back on the main thread, onPostExecute shows an error toast when the download or parse failed.
 * When at least one article is stored, it also starts the reader with those ids, position 0 and
 * the sort order the id list was built with. Articles stored by earlier runs are opened even when
 * this refresh fails or the feed is unchanged.
 */
package com.garretix.lenta.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.garretix.lenta.Article;
import com.garretix.lenta.Consts;
import com.garretix.lenta.R;
import com.garretix.lenta.prefs.PreferencesActivity;
import com.garretix.lenta.provider.ArticleDbHelper.Articles;
import com.garretix.lenta.utils.Parser;
import com.garretix.lenta.utils.Utils;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The start: refreshes the feed, stores its articles and opens the reader on every stored one.
 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new RefreshTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu holds a single item, so any selection opens the preferences.
		startActivity(new Intent(this, PreferencesActivity.class));
		return true;
	}

	/**
	 * Stores the feed's new articles; the result is the ids of all stored articles, newest first,
	 * joined with commas. A failed download leaves what is stored.
	 */
	class RefreshTask extends AsyncTask<Void, Void, String> {
		private boolean failed;

		@Override
		protected String doInBackground(Void... params) {
			try {
				ArrayList<Article> articles = Parser.parseFeed(Consts.RSS_URL, prefs);
				// null: the feed has not changed since the last refresh
				if (articles != null) {
					for (Article article : articles) {
						ContentValues values = new ContentValues();
						values.put(Articles.TITLE, article.getTitle());
						values.put(Articles.URL, article.getUrl());
						values.put(Articles.DESCRIPTION, article.getDescription());
						// The TEXT column also gets the description, so every stored row has a
						// body from the start.
						values.put(Articles.TEXT, article.getDescription());
						values.put(Articles.PUBLISH_TIME, article.getPublishTime());
						values.put(Articles.CATEGORY, article.getCategory());
						values.put(Articles.IMAGE_URL, article.getImageUrl());
						values.put(Articles.HOST, Utils.getHost(article.getUrl()));
						// An article whose url is stored already makes insert return null and is
						// skipped, so refreshing again adds no duplicate rows.
						getContentResolver().insert(Articles.CONTENT_URI, values);
					}
				}
			} catch (IOException | XmlPullParserException e) {
				if (Consts.WARN) Log.w(Consts.LOG_TAG, "Feed refresh failed", e);
				// Only flags the failure for onPostExecute, and the query below still runs, so the
				// articles stored earlier remain reachable.
				failed = true;
			}
			Cursor cursor = getContentResolver().query(Articles.CONTENT_URI, new String[] {Articles._ID},
					null, null, Articles.SORT_ORDER_TIME);
			StringBuilder ids = new StringBuilder();
			while (cursor.moveToNext()) {
				if (ids.length() > 0) ids.append(',');
				ids.append(cursor.getLong(0));
			}
			cursor.close();
			return ids.toString();
		}

		@Override
		protected void onPostExecute(String ids) {
			if (failed) {
				Toast.makeText(MainActivity.this, Consts.ERROR_SITE_BUSY, Toast.LENGTH_LONG).show();
			}
			// An empty string means no row is stored, for example on a first run whose download
			// failed, and then no reader is started.
			if (ids.length() > 0) {
				Intent intent = new Intent(Consts.VIEW_ARTICLE).setPackage(getPackageName());
				intent.putExtra("ids", ids);
				intent.putExtra("position", 0);
				// The reader gets the same order that built the id list, so position 0 is the
				// newest article.
				intent.putExtra("sort_order", Articles.SORT_ORDER_TIME);
				startActivity(intent);
			}
		}
	}
}
