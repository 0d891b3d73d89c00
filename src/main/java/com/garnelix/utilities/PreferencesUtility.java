/*
 * Stores the session cookie, the subscription count and the product name in one app-private
 * SharedPreferences file. Each call looks the file up again through getPreferences, and each
 * setter writes one key.
 */
package com.garnelix.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnelix.constants.Defines;

/**
 * Values kept on the device in the Defines.PREFS_NAME preferences: the session cookie, the number of
 * subscriptions and the product name.
 */
public class PreferencesUtility {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Defines.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setCookie(Context context, String cookie) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getCookie right after this already sees the new cookie.
        getPreferences(context).edit().putString(Defines.COOKIE, cookie).apply();
    }

    public static String getCookie(Context context) {
        // Returns null when no cookie was ever stored.
        return getPreferences(context).getString(Defines.COOKIE, null);
    }

    public static void setSubscriptionCount(Context context, int count) {
        getPreferences(context).edit().putInt(Defines.SP_KEY_SUBSCRIPTION_COUNT, count).apply();
    }

    public static int getSubscriptionCount(Context context) {
        // Returns 0 when nothing was stored, which isUserLoggedIn reads as signed out.
        return getPreferences(context).getInt(Defines.SP_KEY_SUBSCRIPTION_COUNT, 0);
    }

    public static void setProductName(Context context, String productName) {
        getPreferences(context).edit().putString(Defines.SP_KEY_PRODUCT_NAME, productName).apply();
    }
}
