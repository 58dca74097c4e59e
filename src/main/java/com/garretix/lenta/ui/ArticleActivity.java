/*
 * Shows the articles chosen by the calling screen in a swipeable pager, one page per row of a
 * content-provider cursor, and marks each article read once a swipe settles on it. onCreate
 * queries the rows by the passed id list and sort order, then builds SwipeAdapter. The adapter's
 * constructor caches the cursor's column indexes in static fields that every later cursor read
 * relies on, so the query must come first and the adapter must exist before any row is read. Each
 * reader moves the single shared cursor to its row before use, and currentPage tracks the visible
 * page. The chosen text size is kept in preferences and applied both to new pages and to pages
 * already laid out, and pressing back returns the current article id, its position and whether the
 * user swiped at all.
 */
package com.garretix.lenta.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretix.lenta.Consts;
import com.garretix.lenta.R;
import com.garretix.lenta.provider.ArticleDbHelper;
import com.garretix.lenta.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class ArticleActivity extends BaseActivity {
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_TEXT_SIZE = -1;
    /**
     * The three size values follow the row order of the text-size dialog (large, medium, small),
     * so a chosen row index can be stored and switched on directly.
     */
    private static final int TEXT_LARGE = 0;
    private static final int TEXT_MEDIUM = 1;
    private static final int TEXT_SMALL = 2;
    private DisplayImageOptions options;
    private Context context;
    private ViewPager collection;
    private SwipeAdapter adapter;
    /**
     * Hides BaseActivity's prefs field; both are set to the default shared preferences.
     */
    private SharedPreferences prefs;
    private Cursor cursor;
    private boolean imagesPref;
    private int textSize;
    
    /**
     * Column positions in the article cursor, filled by the SwipeAdapter constructor; until then
     * they hold the default 0.
     */
    private static int idIndex;
    private static int isUnreadIndex;
    private static int hostIndex;
    private static int urlIndex;
    private static int categoryIndex;
    private static int titleIndex;
    private static int textIndex;
    private static int publishTimeIndex;
    private static int imageUrlIndex;
    /**
     * Becomes true on the first page selection and goes back to the caller as should_scroll.
     */
    private boolean isScrolledOnce = false;
    /**
     * Index of the page now shown, used to position the shared cursor for marking, sharing and the
     * back result.
     */
    private int currentPage;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "ArticleActivity: onCreate()");
    	
    	((LentaApplication) getApplication()).getTracker(
    		      LentaApplication.LentaTracker.APP_TRACKER);

    	Configuration config = getResources().getConfiguration();
    	// In landscape the window runs fullscreen, hiding the status bar.
    	if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    	    getWindow().setFlags(
    	        WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	
    	setContentView(R.layout.article_detail);

    	context = this;
    	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	imagesPref = prefs.getBoolean("imagesPref", true);
    	// Falls back to TEXT_MEDIUM when no size has been saved yet.
    	textSize = prefs.getInt("textSize", TEXT_MEDIUM);

    	imageLoader = ImageLoader.getInstance();
    	// Options shared by every page: images are cached in memory and on disk, a progress stub
    	// shows while loading, and bitmaps are decoded with an integer sample size.
    	options = new DisplayImageOptions.Builder()
    			.cacheInMemory()
    			.cacheOnDisc()
    			.showStubImage(R.drawable.download_progress)
    			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
    			.build();

    	// "ids" is a comma-separated id list placed in the query's IN clause, and "position" is
    	// the index in the sorted result to open first.
    	String ids = this.getIntent().getExtras().getString("ids");
    	int position = this.getIntent().getExtras().getInt("position");
    	currentPage = position;
    	String sortOrder = this.getIntent().getExtras().getString("sort_order");
    	Uri uri = ArticleDbHelper.Articles.CONTENT_URI;
    	queryArticle(uri, ids, sortOrder);
    	ViewPager viewPager = (ViewPager) findViewById(R.id.article_view_pager);
    	// Must follow queryArticle, because the constructor reads column indexes from the cursor,
    	// and the unread check below needs those indexes.
    	adapter = new SwipeAdapter();
    	viewPager.setAdapter(adapter);
    	viewPager.setCurrentItem(position);
    	// The listener is attached after setCurrentItem, so moving to the start position neither
    	// counts as a swipe nor marks anything through it.
    	viewPager.setOnPageChangeListener(onPageChangeListener);
        // The opening article is checked here because no idle scroll event fires for it; for
        // example, opening at position 3 with is_unread 1 sets that row to 0 on the main thread.
        cursor.moveToPosition(position);
    	int isUnread = cursor.getInt(isUnreadIndex);
		if (isUnread == 1) {
    		long id = cursor.getLong(idIndex);
    		markArticle(id);
    	}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "ArticleActivity: onStart()");
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "ArticleActivity: onStop()");
		GoogleAnalytics.getInstance(this).reportActivityStop(this);		
	}
	
	/**
	 * Runs markArticle off the main thread for the one id passed to execute; only params[0] is
	 * read.
	 */
	class MarkerTask extends AsyncTask<Long, Void, Void> {
		
		@Override
		protected Void doInBackground(Long... params) {
			markArticle(params[0]);
			return null;
		}
	}
	
	private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Once set, the flag stays true for the life of the activity.
			if (!isScrolledOnce) {
				isScrolledOnce = true;
			}
			currentPage = position;
			if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "onPageChanged: " + position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
            switch(state){
            // Marking waits for the idle state, so only the page a swipe finally rests on is
            // marked, using currentPage as left by onPageSelected.
            case ViewPager.SCROLL_STATE_IDLE:
            	if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "Scroll state: idle");
                cursor.moveToPosition(currentPage);
            	int isUnread = cursor.getInt(isUnreadIndex);
        		if (isUnread == 1) {
            		long id = cursor.getLong(idIndex);
                    new MarkerTask().execute(id);
            	}
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
            	if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "Scroll state: dragging");
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
            	if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "Scroll state: settling");
               	break;
            }			
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "ArticleActivity: onKeyDown()");
		// Back is consumed here so that the result can be set before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cursor.moveToPosition(currentPage);
			Intent intent = new Intent();
            // The caller receives the visible article's id, its index in the list and
            // should_scroll, which stays false if the user never swiped.
            intent.putExtra("id", cursor.getLong(idIndex));
            intent.putExtra("position", currentPage);
            intent.putExtra("should_scroll", isScrolledOnce);
            setResult(RESULT_OK, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Logs an analytics event each time the options menu is built.
	    Tracker t = ((LentaApplication) getApplication()).getTracker(
  		      LentaApplication.LentaTracker.APP_TRACKER);
	    t.send(new HitBuilders.EventBuilder()
	      .setCategory(getString(R.string.analytics_cat_article_events))
	      .setAction(getString(R.string.analytics_action_article_menu_opened))
	      .build());
	    
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.article_menu, menu);
	    return true;
	}	

	/**
	 * Holds one page's views and is stored as that page's tag, so instantiateItem and setTextSize
	 * reach them without new lookups.
	 */
	private static class ViewHolder {
		TextView categoryView;
		TextView currentCountView;
		TextView totalCountView;
		TextView titleView;
		ImageView imageView;
		TextView dateView;
		TextView bodyView;
	}

	/**
	 * Builds one page per cursor row when the pager asks; the pager adds and removes the returned
	 * views.
	 */
	private class SwipeAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		
		public SwipeAdapter() {
			inflater = LayoutInflater.from(context);
			// These statics must be set before any cursor read, including the unread check in
			// onCreate.
			ArticleActivity.idIndex = cursor.getColumnIndex("_id");
			ArticleActivity.isUnreadIndex = cursor.getColumnIndex("is_unread");
			ArticleActivity.hostIndex = cursor.getColumnIndex("host");
			ArticleActivity.urlIndex = cursor.getColumnIndex("url");
			ArticleActivity.categoryIndex = cursor.getColumnIndex("category");
			ArticleActivity.titleIndex = cursor.getColumnIndex("title");
			ArticleActivity.textIndex = cursor.getColumnIndex("text");
			ArticleActivity.publishTimeIndex = cursor.getColumnIndex("publish_time");
			ArticleActivity.imageUrlIndex = cursor.getColumnIndex("image_url");
		}

		private View createView() {
			View v = inflater.inflate(R.layout.articledetail_item, null);
			ViewHolder holder = new ViewHolder();
			holder.categoryView = (TextView) v.findViewById(R.id.category);
			holder.currentCountView = (TextView) v.findViewById(R.id.current_count);
			holder.totalCountView = (TextView) v.findViewById(R.id.total_count);
			holder.titleView = (TextView) v.findViewById(R.id.title);
			holder.imageView = (ImageView) v.findViewById(R.id.image);
			holder.dateView = (TextView) v.findViewById(R.id.date);
			holder.bodyView = (TextView) v.findViewById(R.id.body);
			v.setTag(holder);	    					
			return v;
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The cursor is shared, so each page first moves it to its own row.
			cursor.moveToPosition(position);
			View view = createView();
			final ViewHolder holder = (ViewHolder)view.getTag();
			String catText = cursor.getString(categoryIndex);
			holder.categoryView.setText(catText);
			// Positions are zero-based, so the first page shows "1" of getCount().
			holder.currentCountView.setText(String.valueOf(cursor.getPosition() + 1));
			holder.totalCountView.setText(String.valueOf(cursor.getCount()));
			holder.titleView.setText(cursor.getString(titleIndex));

			String url = cursor.getString(urlIndex);
			// Articles from HOST_LENTA hold HTML: closing list-item tags become line breaks and
			// links become clickable. Text from other hosts is shown as plain text with a trailing
			// newline.
			if (Utils.getHost(url).equalsIgnoreCase(Consts.HOST_LENTA)) {
				String html = cursor.getString(textIndex).replaceAll("</li>","<br />");
				holder.bodyView.setText(Html.fromHtml(html));
				holder.bodyView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				String text = cursor.getString(textIndex);
				holder.bodyView.setText(text + "\n");
			}
			holder.dateView.setText(Utils.format(cursor.getLong(publishTimeIndex)));

			// Gives the new page the size currently selected.
			setTextSize(textSize, view);
			
			String imageUrl = cursor.getString(imageUrlIndex);
			// With images turned off, the image view keeps the visibility set by the layout.
			if (imagesPref) {
				// A null URL, or the literal "None" in any case, hides the image.
				if ((imageUrl == null) || (imageUrl.equalsIgnoreCase("None"))) {
					holder.imageView.setVisibility(ImageView.GONE);
				} else {
					holder.imageView.setVisibility(ImageView.VISIBLE);
					imageLoader.displayImage(imageUrl, holder.imageView, options, new SimpleImageLoadingListener() {
					    @Override
					    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// A failed load replaces the stub with the error drawable.
							holder.imageView.setImageResource(R.drawable.download_error);
					    }
	
					});
				}
			}
		    ((ViewPager)container).addView(view,0);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((LinearLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is a LinearLayout, and the key object returned by instantiateItem is the
			// page view itself.
			return view == ((LinearLayout) object);
		}

		@Override
		public void finishUpdate(View container) {
			// Keeps the pager so that setTextSize can resize pages already built; it stays null
			// until the pager's first update.
			collection = (ViewPager)container;
		}

		@Override
		public void restoreState(Parcelable bundle, ClassLoader classLoader) {}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores what it receives.
			return null;
		}

		@Override
		public void startUpdate(View container) {}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_share:
		    Tracker t = ((LentaApplication) getApplication()).getTracker(
	    		      LentaApplication.LentaTracker.APP_TRACKER);
	    	t.send(new HitBuilders.EventBuilder()
	    	    .setCategory(getString(R.string.analytics_cat_article_events))
	    	    .setAction(getString(R.string.analytics_action_article_shared))
	    	    .build());
	    	// Moves to the visible article; the shared text is the title in double quotes, then "
	    	// - ", then the article URL.
	    	cursor.moveToPosition(currentPage);
    		Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.putExtra(Intent.EXTRA_TEXT, "\"" + cursor.getString(titleIndex) + "\" - " + cursor.getString(urlIndex));
    		shareIntent.setType("text/plain");
    		startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_share_header)));
    		return true;
	    case R.id.menu_text_size:
	    	showDialog(DIALOG_TEXT_SIZE);
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }	    
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TEXT_SIZE:
			final String[] items = {getString(R.string.dialog_text_size_large), getString(R.string.dialog_text_size_medium), getString(R.string.dialog_text_size_small)};
			// Preselects the stored size, or medium if none is saved.
			int checkedItem = prefs.getInt("textSize", TEXT_MEDIUM);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_text_size_header));
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                	// The row index is itself a size constant because the rows run large, medium,
                	// small. It is saved, applied to every page the pager now holds, and then the
                	// dialog is dismissed.
                	textSize = item;
            	    Tracker t = ((LentaApplication) getApplication()).getTracker(
            	    		      LentaApplication.LentaTracker.APP_TRACKER);
            	    t.send(new HitBuilders.EventBuilder()
            	      .setCategory(getString(R.string.analytics_cat_article_events))
            	      .setAction(getString(R.string.analytics_action_text_size_changed))
            	      .build());
                	SharedPreferences.Editor editor = prefs.edit();
                	editor.putInt("textSize", textSize);
                	editor.commit();
                	setTextSize(textSize, null);
                	dismissDialog(DIALOG_TEXT_SIZE);
                }
            });
            dialog = builder.create();
    	    break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Consts.DEBUG) Log.d(Consts.LOG_TAG, "ArticleActivity: onDestroy()");
		// Closes the cursor that the adapter and all handlers read from.
		cursor.close();
		imageLoader.stop();
	}	
	
	/**
	 * Sizes one page when v is given, otherwise every child of the pager. Dimensions come back in
	 * pixels and are divided by density before setTextSize: a 36px dimension on a density 2.0
	 * screen becomes 18. Any value other than the three constants changes nothing.
	 */
	private void setTextSize(int textSize, View v) {
    	float scale = getResources().getDisplayMetrics().density; 
    	ViewHolder holder = v == null ? null : (ViewHolder) v.getTag();
    	switch (textSize) {
    	case TEXT_SMALL:
    		if (holder != null) {
				holder.titleView.setTextSize(getResources().getDimension(R.dimen.title_text_size_small) / scale);
				holder.dateView.setTextSize(getResources().getDimension(R.dimen.date_text_size_small) / scale);
				holder.bodyView.setTextSize(getResources().getDimension(R.dimen.body_text_size_small) / scale);
    		} else {
        		LinearLayout l;
        		// Only pages the pager holds as children now are resized; pages built later get
        		// the size in instantiateItem.
        		int count = collection.getChildCount();
        	    for (int i = 0; i < count; i++) {
        	        l = (LinearLayout) collection.getChildAt(i);
        			((TextView) l.findViewById(R.id.title)).setTextSize(getResources().getDimension(R.dimen.title_text_size_small) / scale);
        	        ((TextView) l.findViewById(R.id.date)).setTextSize(getResources().getDimension(R.dimen.date_text_size_small) / scale);
            		((TextView) l.findViewById(R.id.body)).setTextSize(getResources().getDimension(R.dimen.body_text_size_small) / scale);        	        	
        	    }
    		}    		
    		break;
    	case TEXT_MEDIUM:
    		if (holder != null) {
				holder.titleView.setTextSize(getResources().getDimension(R.dimen.title_text_size_medium) / scale);
				holder.dateView.setTextSize(getResources().getDimension(R.dimen.date_text_size_medium) / scale);
				holder.bodyView.setTextSize(getResources().getDimension(R.dimen.body_text_size_medium) / scale);
    		} else {
        		LinearLayout l;
        		int count = collection.getChildCount();
        	    for (int i = 0; i < count; i++) {
        	        l = (LinearLayout) collection.getChildAt(i);
        			((TextView) l.findViewById(R.id.title)).setTextSize(getResources().getDimension(R.dimen.title_text_size_medium) / scale);
        	        ((TextView) l.findViewById(R.id.date)).setTextSize(getResources().getDimension(R.dimen.date_text_size_medium) / scale);
            		((TextView) l.findViewById(R.id.body)).setTextSize(getResources().getDimension(R.dimen.body_text_size_medium) / scale);        	        	
        	    }
    		}    		
    		break;
    	case TEXT_LARGE:
    		if (holder != null) {
				holder.titleView.setTextSize(getResources().getDimension(R.dimen.title_text_size_large) / scale);
				holder.dateView.setTextSize(getResources().getDimension(R.dimen.date_text_size_large) / scale);
				holder.bodyView.setTextSize(getResources().getDimension(R.dimen.body_text_size_large) / scale);
    		} else {
        		LinearLayout l;
        		int count = collection.getChildCount();
        	    for (int i = 0; i < count; i++) {
        	        l = (LinearLayout) collection.getChildAt(i);
        			((TextView) l.findViewById(R.id.title)).setTextSize(getResources().getDimension(R.dimen.title_text_size_large) / scale);
        	        ((TextView) l.findViewById(R.id.date)).setTextSize(getResources().getDimension(R.dimen.date_text_size_large) / scale);
            		((TextView) l.findViewById(R.id.body)).setTextSize(getResources().getDimension(R.dimen.body_text_size_large) / scale);        	        	
        	    }
    		}    		
    		break;
    	}
	}
	
	private void queryArticle(Uri uri, String ids, String sortOrder) {
		// Selects only the passed ids, and returns them in the caller's sort order, which is what
		// gives "position" its meaning.
		cursor = getContentResolver().query(uri,
				new String[] {
						"_id",
						"url",
						"host",
						"title",
						"category",
						"description",
						"image_url",
						"text",
						"publish_time",
						"is_unread"
				},
				"_id IN (" + ids + ")", null,
				sortOrder);
	}
	
	/**
	 * Sets is_unread to 0 for the one row addressed by appending the id to the content URI, so no
	 * selection is passed.
	 */
	private void markArticle(long id) {
		ContentValues values = new ContentValues();
		values.put("is_unread", 0);
		Uri uri = ContentUris.withAppendedId(ArticleDbHelper.Articles.CONTENT_URI, id);
		getContentResolver().update(uri, values, null, null);
	}
}
