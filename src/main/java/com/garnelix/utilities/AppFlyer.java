/*
 * Reports login and registration outcomes as AppsFlyer in-app events. The four public methods
 * differ only in event type and success flag, and all of them go through track.
 */
package com.garnelix.utilities;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.garnelix.constants.Defines;

import java.util.HashMap;
import java.util.Map;

/**
 * Login and registration events, sent through the AppsFlyer SDK with the method ("email" or
 * "facebook") and, for failures, the message the user saw.
 */
public class AppFlyer {

    public static void trackEventLoginSuccess(Context context, String method) {
        track(context, AFInAppEventType.LOGIN, method, true, null);
    }

    public static void trackEventLoginFailed(Context context, String method, String error) {
        track(context, AFInAppEventType.LOGIN, method, false, error);
    }

    public static void trackEventRegisterSuccess(Context context, String method) {
        track(context, AFInAppEventType.COMPLETE_REGISTRATION, method, true, null);
    }

    public static void trackEventRegisterFailed(Context context, String method, String error) {
        track(context, AFInAppEventType.COMPLETE_REGISTRATION, method, false, error);
    }

    /**
     * The method goes under REGISTRATION_METHOD for both login and registration events. The status
     * value is "success" or the error text after TextUtil.checkNullEmpty, so a failed event
     * carries the message even though the success flag already says false.
     */
    private static void track(Context context, String event, String method, boolean success, String error) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.REGISTRATION_METHOD, method);
        values.put(AFInAppEventParameterName.SUCCESS, success);
        values.put(Defines.KEY_AF_STATUS, success ? "success" : TextUtil.checkNullEmpty(error));
        AppsFlyerLib.getInstance().logEvent(context, event, values);
    }
}
