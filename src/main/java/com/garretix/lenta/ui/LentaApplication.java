package com.garretix.lenta.ui;

import android.app.Application;

import com.garretix.lenta.R;
import com.garretix.lenta.utils.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

/**
 *
 * This class extends the Application class, and is used to get singleton
 * instance of the Tracker class. This allows all activities in Lenta
 * to share the same Tracker for Google Analytics tracking.
 * 
 */

public class LentaApplication extends Application {

	/** Custom configuration */
    @Override
    public void onCreate() {
    	super.onCreate();
        // Loader threads run below normal priority so decoding does not compete with the UI. The
        // pool has 4 threads, the memory cache is 10 MiB (1024 × 1024 × 10 bytes), and the disc
        // cache has no size limit.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(4).discCache(new UnlimitedDiscCache(Utils.getCacheDirectory(getApplicationContext()))).memoryCacheSize(1024 * 1024 * 10)
				.build();
        // The singleton must be initialised here, before any activity calls getInstance() to
        // display images.
        ImageLoader.getInstance().init(config);
    }

	public enum LentaTracker {
	    APP_TRACKER,
	    GLOBAL_TRACKER,
	  }
	
	HashMap<LentaTracker, Tracker> mTrackers = new HashMap<LentaTracker, Tracker>();
	
	  private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
			  
	/**
	 * returns the mTracker attached to this application.
	 * 
	 * @param trackerId
	 *            - The identifier for a particular Tracker instance.
	 * @return tracker instance.
	 */
	synchronized Tracker getTracker(LentaTracker trackerId) {
	    if (!mTrackers.containsKey(trackerId)) {

	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      Tracker t;
	      // APP_TRACKER is configured from an XML resource; every other id is created from the
	      // property id.
	      if (trackerId == LentaTracker.APP_TRACKER) {
	          t = analytics.newTracker(R.xml.app_tracker);
	      } else {
	          t = analytics.newTracker(PROPERTY_ID);
	      }
	      mTrackers.put(trackerId, t);

	    }
	    return mTrackers.get(trackerId);
	  }	  
}
