/*
 * Central constants: bundle and intent-extra keys, shared-preference names and keys, date-format
 * patterns, web page paths and a few tuning numbers. Most are final, but the non-final ints can
 * change at runtime, and HomeFragment overwrites the carousel size pair.
 */
package com.garnelix.constants;

public class Defines {

    //String Literals
    public static final String ALREADY_REGISTERED = "is already registered!";
    public static final String KEY_CALLING_SOURCE = "CallingSource";
    public static final String KEY_AF_STATUS = "af_status";
    public static final String KEY_CLOSE_ALL_DETAIL_SCREENS = "CloseAllDetailScreen";

    //region Shared Preference Keys
    public static final String SP_KEY_SUBSCRIPTION_COUNT = "sp.SubscriptionCount";
    public static final String SP_KEY_PRODUCT_NAME = "sp.ProductName";

    //Constants
    public static final String KEY_CONTENT_ID = "ContentId";
    public static final String KEY_ACCOUNT_ID = "AccountId";
    public static final String KEY_PRODUCT_ID = "ProductId";
    public static final String KEY_EMAIL = "Email";

    public static final String KEY_ALREADY_WATCHED_ID = "AlreadyWatchedId";
    public static final String KEY_ALREADY_WATCHED_MILLIS = "AlreadyWatchedMillis";

    public static final String KEY_SELECTED_CATEGORY_NAME = "SelectedCategoryName";
    public static final String KEY_SELECTED_CATEGORY_ID = "SelectedCategoryId";

    /**
     * The key text is SelectedSeasonCount, not the field name, and code that matches on the stored
     * text depends on this exact value.
     */
    public static final String KEY_SELECTED_SEASON_LIST = "SelectedSeasonCount";
    public static final String KEY_SELECTED_SEASON = "SelectedSeason";
    public static final String KEY_SELECTED_SEASON_INDEX = "SelectedSeasonIndex";

    //Flavors
    public static final String KEY_ETISALAT_CONTENT_URI = "EtisalatContentUri";

    //region Preferences Filename and HEADER KEYS
    public static final String PREFS_NAME = "Garnelix_Prefs";
    public static final String COOKIE = "Cookie";
    //endregion

    public static int VIDEO_PLAYER_REWIND_INCREMENTS = 10000;
    public static int DELETE_RECENTLY_WATCHED_MOVIE_BEFORE = 180000;
    public static int DELETE_RECENTLY_WATCHED_SERIES_BEFORE = 30000;
    public static final int REQUEST_CODE_SEARCH_ACTIVITY = 2019;

    public static final int OPEN_NEXT_ACTIVITY = 100;
    /**
     * The pattern gives day, month and two-digit year, then 12-hour time (the h letter) with an
     * AM/PM marker (the a letter).
     */
    public static final String DATE_HOUR_STRING_FORMAT = "dd/MM/yy, h:mm a";
    /**
     * HomeFragment prepends this to a carousel image value before loading that image to read its
     * size.
     */
    public static final String IMAGE_URL_PREFIX = "https:";

    //Default Words For Carousel, incase the image url might break.
    public static String URL_BRAINTREE = "https://api.streaming.example/payment/braintree";
    /**
     * Not final: after the first carousel image loads, HomeFragment replaces this and the height
     * below with that bitmap's pixel size, so these numbers hold only until then.
     */
    public static int  DEFAULT_CAROUSEL_WIDTH=1280;
    public static int DEFAULT_CAROUSEL_HEIGHT=480;
    public static final String FORMAT_MONTH_DATE_COMMA_YEAR = "MMM dd, yyyy";
    /**
     * In Java date patterns a quoted Z is a literal letter, so no zone is read from the text and
     * the formatter's own zone applies.
     */
    public static final String ISO_8601_24H_FULL_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    //endregion

    //region Web page paths
    public static final String PATH_REGISTER = "register.html";
    public static final String PATH_LOST_PASSWORD = "lostpassword.html";
    public static final String PATH_PRIVACY_POLICY = "privacypolicy.html";
    public static final String PATH_HELP = "";
    public static final String PATH_ACCOUNT = "setting.html";
    //endregion
}
