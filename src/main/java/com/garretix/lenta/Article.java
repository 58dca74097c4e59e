package com.garretix.lenta;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One item of the feed, as Parser fills it in.
 */
public class Article {
    private String title;
    private String url;
    private String description;
    private String imageUrl;
    private String category;
    private long publishTime;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /** @return the publish time in epoch milliseconds */
    public long getPublishTime() {
        return publishTime;
    }

    /**
     * @param pubDate the feed's RFC 822 date, e.g. "Tue, 15 Dec 2026 10:20:00 +0300"; text that
     *                does not parse leaves the time as it was
     */
    public void setPublishTime(String pubDate) {
        try {
            publishTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate.trim()).getTime();
        } catch (ParseException e) {
            if (Consts.WARN) Log.w(Consts.LOG_TAG, "Unparseable pubDate: " + pubDate);
        }
    }
}
