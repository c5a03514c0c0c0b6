/*
 * Holds app-wide fixed values: server endpoints, preference and push keys, about-page switches,
 * the supported language codes with their display names, request codes, and unit conversion
 * factors.
 */
package com.solvavia.tracker.data;

public class Constants {
    public static final String version = "V3.0.24";

    public static final String WEB_SOCKET_URL = "ws://tracker.acmetrack.example:8888/websocket";
    // Domain
    public static final String DOMAIN_URI_PORT = "api.acmetrack.example";
    public static final String DOMAIN_OPENAPI_URL_PORT = "openapi.acmetrack.example";
    public static final String SIGN_PLATFORM = "http://tracker.acmetrack.example";

    // State
    public static final String ACCESS_TOKEN = "access_token";

    public static final String PUSH_ALIAS = "TFT";

    // about
    public static final String ABOUT_WEB_LINK = "www.acmetrack.example";
    public static final boolean ABOUT_BAR_VISIBLE = true;// whether to show
    // action bar
    public static final boolean ABOUT_PAGE_DESCRIPTION_VISIBLE = true;// whether
    // to show
    // description
    // on about
    // page
    public static final boolean ABOUT_PATE_WEB_LINK_VISIBLE = true;// whether
    // to show
    // WEB link
    // on about
    // page
    public static final String APPKEY = "YOUR_APP_KEY";

    /*
     * 语言版本清单
     */
    public static final String[] supportLnaguage = {"en", "ar",
            "cs", "de", "es", "fr", "it", "lg","sv", "sw", "tr", "vi", "zh",
    };

    /**
     * Lines up by index with supportLnaguage: each display name sits at the same position as its
     * language code, 13 entries in each array, so the two arrays must be edited together.
     */
    public static final String[] supportLanguageDesc = {"English", "العربية",
            "Čeština", "Deutsch", "Español", "Français", "Italia",
            "Uganda", "Svenska","Kiswahili", "Türk", "tiếng việt", "简体中文",};

    /**
     * These and the ints below are static but not final, so they are not compile-time constants
     * and cannot be used as switch case labels.
     */
    public static int SearchCode = 8;

    public static int LogoutCode = 9;

    public static String STATE = "acmetrack";

    public static String OS = "android";

    public static int CUSTOMER_ID = 10017;

    public static String APP_DOWNLOAD_URL = "http://tracker.acmetrack.example:17171/acmetracking.apk";

    public static String APP_DOWNLOAD_TITLE = "ACME Tracking";

    /**
     * Kilometres per mile; divide a kilometre value by it to get miles, e.g. 16.09344 / 1.609344 =
     * 10 miles.
     */
    public static final double mileDivKm = 1.609344;// 1 mile in
    // kilometers
    public static final double galDivL = 4.54609;// 1 gallon(UK) divide 1
    // litre

    public static int SearchImeiFromHomeTab = 11;
    public static int SearchImeiFromReviewTab = 12;
    public static int SearchImeiFromReportTab = 13;
}
