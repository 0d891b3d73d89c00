package com.garnelix.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.garnelix.activities.ActivityLogin;
import com.garnelix.activities.ActivitySubscription;
import com.garnelix.constants.Defines;
import com.garnelix.constants.enums.CallingSource;
import com.garnelix.models.responses.ResAccount;
import com.garnelix.models.responses.ResLogout;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.models.responses.movie.ResMovieCategories;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.network.Storage;

public class UserHelper {

    /**
     * Build setting: the Etisalat build of the app opens app://etisalat.garnelix.com.* links. Off
     * in this build; an Etisalat build (or a test of it) sets it before the app starts.
     */
    public static boolean flavorEtisalat = false;

    public static boolean isFlavorEtisalat() {
        return flavorEtisalat;
    }

    /**
     * A kept cookie of an account that had a subscription when it last signed in: an account that
     * has not subscribed yet signs in again and is sent to the subscription screen.
     */
    public static boolean isUserLoggedIn(Context context) {
        // Both conditions must hold. Logout stores "" and 0, and either one alone fails this
        // check.
        return TextUtil.isNotNullEmpty(PreferencesUtility.getCookie(context))
                && PreferencesUtility.getSubscriptionCount(context) > 0;
    }

    public static boolean isMultipleSubscriber(Context context) {
        // Exactly one subscription is not "multiple".
        return PreferencesUtility.getSubscriptionCount(context) > 1;
    }

    /**
     * Keeps the first subscription's product name and the number of subscriptions of the account.
     */
    public static void setProductName(Context context, ResAccount account) {
        // A null subscription list counts as 0.
        int count = account.getSubscriptions() != null ? account.getSubscriptions().size() : 0;
        PreferencesUtility.setSubscriptionCount(context, count);
        // Only the first subscription's name is kept. With none, the name is "".
        PreferencesUtility.setProductName(context, count > 0 ? account.getSubscriptions().get(0).getProductName() : "");
    }

    /**
     * Opens the subscription screen for the account. The calling screen closes, except My Account,
     * which reloads the account when the user comes back to it.
     */
    public static void goToSubscriptionPage(Activity activity, String accountId, String email, int callingSource) {
        Intent intent = new Intent(activity, ActivitySubscription.class);
        intent.putExtra(Defines.KEY_ACCOUNT_ID, accountId);
        intent.putExtra(Defines.KEY_EMAIL, email);
        intent.putExtra(Defines.KEY_CALLING_SOURCE, callingSource);
        activity.startActivity(intent);
        // Compared against the enum's ordinal, as callers pass it. Reordering CallingSource
        // changes which screen stays open.
        if (callingSource != CallingSource.ActivityMYAccount.ordinal()) {
            activity.finish();
        }
    }

    /**
     * Ends the session on the server, then forgets the cookie and the recently-watched copy and
     * opens login in place of the app's screens. Only the first of several calls from one screen
     * (e.g. one per failed request) acts.
     */
    public static void logoutAndFinish(final Activity activity) {
        // A screen that is already finishing sends no logout request.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new NetCom(activity).getLogout(new NetComRunnable<ResLogout>(ResLogout.class) {
            @Override
            public void run() {
                // The first reply finishes the activity, so replies to repeated calls from the
                // same screen stop here.
                if (activity.isFinishing()) {
                    return;
                }
                // The cookie and count are cleared together, so isUserLoggedIn fails on either.
                PreferencesUtility.setCookie(activity, "");
                PreferencesUtility.setSubscriptionCount(activity, 0);
                PreferencesUtility.setProductName(activity, "");
                Storage.clearRecentlyWatched(activity);
                Intent intent = new Intent(activity, ActivityLogin.class);
                // Clearing the task removes the app's screens, so Back from login cannot return to
                // them.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    /**
     * Facebook app event "viewed content" with what was viewed, its type and its id.
     */
    public static void logFacebookEvent(Context context, String content, String contentType, String contentId) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, content);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId);
        AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, params);
    }

    public static String getCategoryName(ResMovieCategories category) {
        // "" for a missing category or a null name.
        return category != null ? TextUtil.checkNullEmpty(category.name) : "";
    }

    /**
     * The title the watched list keeps an item under: for an episode, its series' title.
     */
    public static String getMovieTitle(ResMovie movie) {
        // "" when the movie or its info is missing.
        return movie != null && movie.info != null ? TextUtil.checkNullEmpty(movie.info.title) : "";
    }

    public static boolean isMovie(ResMovie movie) {
        // Only the first type entry decides, compared without regard to case.
        return movie != null && movie.types != null && !movie.types.isEmpty() && movie.types.get(0) != null
                && "movie".equalsIgnoreCase(movie.types.get(0).type);
    }
}
