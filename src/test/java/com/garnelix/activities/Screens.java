package com.garnelix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.garnelix.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Drives the account screens as a user does: typing, tapping, following the screen each one opens. */
final class Screens {

    private Screens() {
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the screen `from` opens and returns its class name, without starting it. */
    static String opened(Activity from) {
        TestSupport.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so the next call waits for the
        // screen opened after this one.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Waits for the screen `from` opens, checks it is `type` and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        TestSupport.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the new screen through create, start and resume, as a visible screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Answers the Facebook login the screen started with a signed-in user holding `token`. */
    static void facebookSignsIn(Activity activity, String token) {
        // A login started for a result is queued both as a started activity and as a result
        // request; both are taken here so later opened or next calls see the screen after the
        // login.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The token grants exactly the permissions the screen requested.
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                .getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user",
                request.getPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // A token result for the same request, returned with RESULT_OK against the started intent,
        // reaches the screen's login callback as a success.
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }
}
