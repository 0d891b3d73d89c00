package com.appsflyer.lvl;

import android.content.Context;

/**
 * Stand-in for AppsFlyer's license-verification add-on (Google Play licensing), which is not served.
 * The AppsFlyer SDK links to it; a JVM (Robolectric) loads the link where a device would not, so the
 * SDK's logEvent needs the class to exist. There is no Play licensing service here: every check fails.
 */
public class AppsFlyerLVL {

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("No license service on this device"));
    }
}
