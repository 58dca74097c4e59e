/*
 * Holds app-wide constants: the feed address, the site host names, the logging tag and switches,
 * and shared error and action strings.
 */
package com.garretix.lenta;

public class Consts {
    public static final String RSS_URL = "http://feed-mirror.example/lenta.xml";

    public static final String HOST_LENTA = "lenta.ru";
    public static final String HOST_AUTO = "auto.lenta.ru";
    public static final String HOST_MEDPORTAL = "medportal.ru";
    public static final String HOST_REALTY = "realty.lenta.ru";
    public static final String HOST_LENTA_IMAGE = "cdn.lenta.ru";

    public final static String LOG_TAG = "Lenta";
    public static int LOGLEVEL = 1;
    /**
     * WARN and DEBUG are computed once when the class loads, so with LOGLEVEL at 1 WARN is true
     * and DEBUG false, and changing LOGLEVEL later leaves both unchanged.
     */
    public static boolean WARN = LOGLEVEL > 0;
    public static boolean DEBUG = LOGLEVEL > 1;

    public static final String IO_EXCEPTION = "IOException";
    public static final String ERROR_SITE_BUSY = "Site too busy, try again later";
    public static final String VIEW_ARTICLE = "com.garretix.action.VIEW_ARTICLE";


}
