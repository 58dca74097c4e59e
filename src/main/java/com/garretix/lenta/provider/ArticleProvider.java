/*
 * Keeps the articles in one SQLite table and serves them through a content provider, where a
 * UriMatcher tells the whole-table URI from an item URI that ends in a row id. For an item URI,
 * where and whereArgs put the id test and its argument in front of any caller selection, so query,
 * update and delete reach that one row and are still narrowed by the selection. Insert takes only
 * the table URI and skips a row whose url clashes with the UNIQUE url column. The helper is built
 * in onCreate, and each call then opens the database through it.
 */
package com.garretix.lenta.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.garretix.lenta.provider.ArticleDbHelper.Articles;

/**
 * Stores the articles under ArticleDbHelper.AUTHORITY. An article whose url is stored already is
 * not stored again.
 */
public class ArticleProvider extends ContentProvider {
    private static final String DATABASE_NAME = "lenta.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "articles";

    private static final int ARTICLES = 1;
    private static final int ARTICLE_ID = 2;
    /**
     * Maps "articles" to ARTICLES and "articles/<digits>" to ARTICLE_ID; any other path gives
     * NO_MATCH, which match() turns into an IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(ArticleDbHelper.AUTHORITY, TABLE, ARTICLES);
        URI_MATCHER.addURI(ArticleDbHelper.AUTHORITY, TABLE + "/#", ARTICLE_ID);
    }

    private SQLiteOpenHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE url column is what lets CONFLICT_IGNORE in insert drop a repeated
            // article, and is_new and is_unread default to 1, so a freshly inserted row counts as
            // new and unread without the caller setting either.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + Articles._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Articles.TITLE + " TEXT, "
                    + Articles.URL + " TEXT UNIQUE, "
                    + Articles.DESCRIPTION + " TEXT, "
                    + Articles.PUBLISH_TIME + " INTEGER, "
                    + Articles.CATEGORY + " TEXT, "
                    + Articles.IMAGE_URL + " TEXT, "
                    + Articles.IS_NEW + " INTEGER DEFAULT 1, "
                    + Articles.IS_UNREAD + " INTEGER DEFAULT 1, "
                    + Articles.HOST + " TEXT, "
                    + Articles.TEXT + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** @return the selection, and-ed with the row id of an item URI as its first argument */
    private static String where(Uri uri, String selection) {
        if (match(uri) == ARTICLES) {
            return selection;
        }
        // For articles/7 with selection "is_unread=?" this gives "_id=? AND (is_unread=?)"; the
        // parentheses keep an OR in the caller's selection from escaping the id test.
        return selection == null ? Articles._ID + "=?" : Articles._ID + "=? AND (" + selection + ")";
    }

    /** @return the selection's arguments, with the row id of an item URI before them */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (match(uri) == ARTICLES) {
            return selectionArgs;
        }
        // The id goes first to match the first "?" that where() places, so for articles/7 with
        // {"1"} the arguments become {"7","1"}.
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    private static int match(Uri uri) {
        int match = URI_MATCHER.match(uri);
        // Every entry point goes through here, so an unknown path fails at once instead of
        // reaching the table.
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        // Without a caller order the rows come sorted by time, which is the order the reader and
        // the tests expect by default.
        return builder.query(dbHelper.getReadableDatabase(), projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder == null ? Articles.SORT_ORDER_TIME : sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return match(uri) == ARTICLES ? Articles.CONTENT_TYPE : Articles.CONTENT_ITEM_TYPE;
    }

    /** @return the new row's URI, or null where the url is stored already */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // An item URI is refused, because the row id comes from the database and not from the
        // caller.
        if (match(uri) != ARTICLES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // insertWithOnConflict returns -1 when the url conflict makes SQLite ignore the row, and
        // that -1 becomes the null result.
        long id = dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return id == -1 ? null : ContentUris.withAppendedId(Articles.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return dbHelper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
    }
}
