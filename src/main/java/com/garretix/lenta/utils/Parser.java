/*
 * Downloads an RSS feed with a conditional GET, decompresses gzip or deflate bodies, and
 * pull-parses up to 80 item elements into Article objects. The If-Modified-Since value is read
 * from SharedPreferences, and the server's Last-Modified reply is written back only after parsing
 * finishes, so that preference is state carried between calls. A 304 reply yields null, and any
 * other non-200 status raises IOException. The finally block closes the stream, consumes the
 * entity and closes the client whether the method returns or throws.
 */
package com.garretix.lenta.utils;

import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.garretix.lenta.Article;
import com.garretix.lenta.Consts;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class Parser {
	
	private static final String ITEM = "item";
	private static final String TITLE = "title";
	private static final String LINK = "link";
	private static final String DESCRIPTION = "description";
	private static final String IMAGE_LINK = "imageLink";
	private static final String CATEGORY = "category";
	private static final String PUB_DATE = "pubDate";
	
	/**
	 * Parsing stops once this many items have been completed, and later items in the feed are
	 * never read.
	 */
	private static final int MAX_ITEMS = 80;
	
	private static final String UTF_8 = "utf-8";

	/**
	 * Parser for main page news. 
	 * @param feedUrl URL of the RSS feed
	 * @param prefs preferences holding the last Last-Modified value
	 * @return ArrayList<Article>, or null if the feed was not modified
	 * @throws XmlPullParserException
	 * @throws IOException if the given download fails 
	 */
	public static ArrayList<Article> parseFeed(String feedUrl, SharedPreferences prefs) 
			throws XmlPullParserException, IOException {

		InputStream stream = null;
		HttpEntity entity = null;
		
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("lenta-android-app");
		HttpGet request = new HttpGet(feedUrl);
		
	    // With no stored value a fixed early date is sent, so a server honouring the header
	    // replies with the full feed.
	    String lastModified = prefs.getString("lastModified", "Thu, 01 Jan 1970 01:01:01 GMT");
	    request.addHeader("If-Modified-Since", lastModified);
	    // Only gzip and deflate are decoded below; any other encoding, or none, is read as it
	    // arrives.
	    request.addHeader("Accept-Encoding", "gzip,deflate,sdch");

	    try {
	    	HttpResponse response = httpClient.execute(request);
		    
		    int statusCode = response.getStatusLine().getStatusCode();
		    if (Consts.DEBUG) {
		    	Log.d(Consts.LOG_TAG, "HTTP status code: " + statusCode);
		    }
		    
		    // The 304 case returns before any preference edit or parsing, so callers must tell
		    // null apart from an empty list.
		    if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
		    	return null;
		    }
		    
		    if (statusCode != HttpStatus.SC_OK) {
		    	throw new IOException("Status code: " + statusCode);
		    }

		    // Only the first Last-Modified header is stored; a response without one leaves the
		    // previous value in place. It is committed only once the feed has been read, so a
		    // failed download or parse is asked for in full again.
		    Header[] lastModifiedHeaders = response.getHeaders("Last-Modified");
		    SharedPreferences.Editor editor = prefs.edit();
		    if (lastModifiedHeaders.length > 0) {
			    editor.putString("lastModified", lastModifiedHeaders[0].getValue());
		    }
		    
		    entity = response.getEntity();
		    if (entity == null) {
		    	throw new IOException("Entity is null");
		    }
		    
		    Header[] encodings = response.getHeaders("Content-Encoding");
		    // Only the first Content-Encoding header is examined, compared without regard to case.
		    if (encodings.length > 0 && encodings[0].getValue().equalsIgnoreCase("gzip")) {
		    	stream = new GZIPInputStream(entity.getContent());
		    } else if (encodings.length > 0 && encodings[0].getValue().equalsIgnoreCase("deflate")) {
		    	stream = new InflaterInputStream(entity.getContent());
		    } else {
		    	stream = entity.getContent();
		    }
	    
		    // The body is always decoded as UTF-8, whatever charset the response or the XML prolog
		    // declares.
		    InputStreamReader reader = new InputStreamReader(stream, UTF_8);
		    
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware(true);
		    
		    XmlPullParser xpp = factory.newPullParser();
		    xpp.setInput(reader);
			
		    int eventType = xpp.getEventType();
		    int itemCount = 0;
		    // The list is created on START_DOCUMENT, the parser's first event, so it already
		    // exists before any END_TAG adds to it.
		    ArrayList<Article> articles = null;
		    Article article = null;
		    
		    // Example: for a feed of 100 items, the 80th item's END_TAG raises itemCount to 80,
		    // the condition fails, and the editor still commits.
		    while (eventType != XmlPullParser.END_DOCUMENT && itemCount < MAX_ITEMS) {
		    	switch (eventType) {
		    	case XmlPullParser.START_DOCUMENT:
		    		articles = new ArrayList<Article>();
		    		break;
		    	case XmlPullParser.START_TAG:
		    		String tag = xpp.getName();
		    		if (tag.equalsIgnoreCase(ITEM)) {
		    			article = new Article();
		    			break;
		    		}
		    		
		    		// Child tags seen before the first item, such as the channel's own title, are
		    		// skipped here because article is still null.
		    		if (article == null) {
		    			break;
		    		}
		    		
		    		if (tag.equalsIgnoreCase(TITLE)) {
		    			// nextText consumes up to the element's closing tag, and the next() call
		    			// at the loop's end steps past it, so these closing tags never reach the
		    			// END_TAG case.
		    			article.setTitle(xpp.nextText());
		    		} else if (tag.equalsIgnoreCase(LINK)) {
		    			article.setUrl(xpp.nextText());
		    		} else if (tag.equalsIgnoreCase(DESCRIPTION)) {
		    			article.setDescription(xpp.nextText());
		    		} else if (tag.equalsIgnoreCase(IMAGE_LINK)) {
		    			article.setImageUrl(xpp.nextText());
		    		} else if (tag.equalsIgnoreCase(PUB_DATE)) {
		    			article.setPublishTime(xpp.nextText());
		    		} else if (tag.equalsIgnoreCase(CATEGORY)) {
		    			article.setCategory(xpp.nextText());
		    		} 
		    		break;
		    		
		    	case XmlPullParser.END_TAG:
		    		tag = xpp.getName();
		    		if (tag.equalsIgnoreCase(ITEM) && article != null) {
		    			articles.add(article);
		    			itemCount++;
		    		}
		    		break;
		    	default: break;
		    	}
		    	eventType = xpp.next();
		    }
		    // The commit runs only after the loop ends without an exception.
		    editor.commit();
		    return articles;
	    } finally {
	    	// The stream is closed before the entity is consumed and before the client is shut
	    	// down.
	    	if (stream != null) stream.close();
	    	if (entity != null) entity.consumeContent();
	    	httpClient.close();
	    }
	}
	
	private static final String XPATH_QUERY = "//body/div[@class='g-application']/div[@class='b-topic-layout']/div[@class='g-layout']/div[@class='row']/div[@class='span8']/div[@class='b-topic b-topic_news']/div[@class='b-topic__content']/div[@class='b-text clearfix']";


}
