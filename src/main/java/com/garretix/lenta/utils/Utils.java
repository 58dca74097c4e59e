package com.garretix.lenta.utils;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Utils {
    private Utils() {
    }

    /** The image loader's disc cache folder. */
    public static File getCacheDirectory(Context context) {
        return StorageUtils.getIndividualCacheDirectory(context);
    }

    /** @return the host of the url, or "" where it has none */
    public static String getHost(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /** @return the date text shown for a time in epoch milliseconds */
    public static String format(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time));
    }
}
