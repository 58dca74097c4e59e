/*
 * Contract for the article content provider: the authority, the articles URI, the MIME types, the
 * sort orders and the column names for stored articles. Both classes have private constructors, so
 * they are used only through their static fields.
 */
package com.garretix.lenta.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class for defining DBcolumns and authority
 */
public final class ArticleDbHelper {
    public static final String AUTHORITY = "com.garretix.provider.lenta";

    // prohibiting class instantiation
    private ArticleDbHelper() {
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns, so the table's id column is _id.
     */
    public static final class Articles implements BaseColumns {
        // prohibiting class instantiation
        private Articles() {
        }

        // defining content uri
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/articles");

        // defining MIME type
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.garretix.article";
        /**
         * The dir type describes a set of rows, and this item type describes a single article.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.garretix.article";

        // default sorting columns
        public static final String SORT_ORDER_ID = _ID + " DESC";
        /**
         * Sorts newest first by publish time, while SORT_ORDER_ID sorts by descending row id.
         */
        public static final String SORT_ORDER_TIME = Articles.PUBLISH_TIME + " DESC";

        // defining columns to store article data
        public static final String TITLE = "title";
        public static final String URL = "url";
        public static final String DESCRIPTION = "description";
        public static final String PUBLISH_TIME = "publish_time";
        public static final String CATEGORY = "category";
        public static final String IMAGE_URL = "image_url";
        public static final String IS_NEW = "is_new";
        public static final String IS_UNREAD = "is_unread";
        public static final String HOST = "host";
        public static final String TEXT = "text";
    }

}
