/*
 * Robolectric tests that drive the login screen against a BackendServer reset before each test.
 * They check where the screen goes after email, phone and Facebook login, after a wrong password
 * or bad input, after a session limit or a failed account call, and through forgot password. logIn
 * types both fields and presses the login button, and the tests then wait for replies that reach
 * the paused main looper.
 */
package com.garnelix.activities;

import static com.garnelix.activities.Screens.click;
import static com.garnelix.activities.Screens.next;
import static com.garnelix.activities.Screens.opened;
import static com.garnelix.activities.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.facebook.login.LoginManager;
import com.garnelix.R;
import com.garnelix.TestSupport;
import com.garnelix.models.responses.ResLogin;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.PreferencesUtility;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    /**
     * Home is checked by activity class name, compared with what opened() returns.
     */
    private static final String HOME = MainActivity.class.getName();
    private BackendServer server;

    @Before
    public void setUp() {
        // A fresh server for each test, with one account reachable by its email or its phone
        // number and password1.
        server = TestSupport.server();
        server.addAccount("ann@example.com", "+15551234567", "password1");
    }

    private ActivityLogin start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // start-up logic has already run.
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    private ActivityLogin logIn(String user, String password) {
        ActivityLogin login = start();
        type(login, R.id.edit_login_email, user);
        type(login, R.id.edit_login_password, password);
        click(login, R.id.btn_login);
        return login;
    }

    private String cookie() {
        return PreferencesUtility.getCookie(RuntimeEnvironment.getApplication());
    }

    /** True once a successful login reply waits on the paused main looper, not yet handled. */
    private static boolean loginReplyQueued() {
        // Walks the main looper's message queue as a linked list through mMessages and next, read
        // by reflection, without running any message.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            // Keeps only posted runnables whose class is nested in NetCom.
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(NetCom.class.getName() + "$")) {
                // Reaches the NetComRunnable held by the enclosing object and reads its parsed
                // responseData.
                Object reply = ReflectionHelpers.<NetComRunnable<?>>getField(ReflectionHelpers.getField(m.getCallback(), "this$1"), "val$runnable").responseData;
                // A ResLogin carrying a cookie is a successful login whose reply is not handled
                // yet.
                if (reply instanceof ResLogin && ((ResLogin) reply).cookie != null) return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsLoginOrHomeWithKeptCookieOfSubscriber() {
        ActivityLogin login = start();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // A real session cookie while the subscription count is still 0: a new login screen stays
        // put.
        PreferencesUtility.setCookie(login, server.openSession("ann@example.com"));
        assertNull(shadowOf(start()).getNextStartedActivity());

        // With count 1 and the cookie, start opens home and finishes the login screen.
        PreferencesUtility.setSubscriptionCount(login, 1);
        ActivityLogin again = start();
        assertEquals(HOME, opened(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void logInByEmailWithSubscriptionOpensHome() {
        server.grantSubscription("ann@example.com", "Premium");
        assertEquals(HOME, opened(logIn("ann@example.com", "password1")));
        assertTrue(cookie().length() > 0);
    }

    @Test
    public void logInByPhoneWithoutSubscriptionOpensSubscriptionScreen() {
        // No subscription was granted, so the phone login leads to the subscription screen, which
        // gets the account's email in the "Email" extra.
        ActivitySubscription subscription = next(logIn("+15551234567", "password1"), ActivitySubscription.class);
        assertEquals("ann@example.com", subscription.getIntent().getStringExtra("Email"));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        ActivityLogin login = logIn("ann@example.com", "password2");
        // The toast appears only once the reply is handled, so the test waits for it.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid email, phone number or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The button is enabled again so the user can retry.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void sessionLimitOffersSessionsAndRetriesWithChosenOne() {
        // Limit 1 plus one open session fills the account's quota, so the login must choose a
        // session to replace.
        server.setSessionLimit(1);
        server.grantSubscription("ann@example.com", "Premium");
        server.openSession("ann@example.com");
        String oldSession = server.sessionIds("ann@example.com").get(0);

        ActivityLogin login = logIn("ann@example.com", "password1");
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(0);

        assertEquals(HOME, opened(login));
        // Exactly one session is left, and the old one is gone.
        assertEquals(1, server.sessionIds("ann@example.com").size());
        assertFalse(server.sessionIds("ann@example.com").contains(oldSession));
    }

    @Test
    public void sessionChoiceAfterFailedFacebookLogInRetriesTheEmailLogIn() {
        // Clears any current Facebook access token so the button goes through sign-in.
        LoginManager.getInstance().logOut();
        server.setSessionLimit(1);
        server.grantSubscription("ann@example.com", "Premium");
        server.openSession("ann@example.com");
        ActivityLogin login = start();
        click(login, R.id.btn_login_fb);
        // The server knows no account for this token, so the Facebook login fails with a toast.
        Screens.facebookSignsIn(login, "fb-token-unknown");
        TestSupport.waitUntil(() -> "Facebook login failed".equals(ShadowToast.getTextOfLatestToast()));

        type(login, R.id.edit_login_email, "ann@example.com");
        type(login, R.id.edit_login_password, "password1");
        // The email login that follows must still offer the session choice and, once one is
        // picked, reach home.
        click(login, R.id.btn_login);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertEquals(HOME, opened(login));
    }

    @Test
    public void failedAccountReplyAfterLogInLetsTheUserRetry() throws InterruptedException {
        ActivityLogin login = start();
        type(login, R.id.edit_login_email, "ann@example.com");
        type(login, R.id.edit_login_password, "password1");
        click(login, R.id.btn_login);
        // The server goes away while the login reply waits on the paused main looper: the account call then fails.
        for (long end = System.currentTimeMillis() + 10000; !loginReplyQueued(); Thread.sleep(20)) assertTrue(System.currentTimeMillis() < end);
        ((Runnable) System.getProperties().remove("stubs.server.BackendServer.owner")).run();

        // The account call fails with the network_error toast, yet the cookie from the login reply
        // stays stored and the button can be pressed again.
        TestSupport.waitUntil(() -> login.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cookie().length() > 0);
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void inputErrorsStopLogin() {
        // 1234567 is rejected as both email and phone, so the email field shows
        // err_mobile_or_email.
        ActivityLogin login = logIn("1234567", "password1");
        TextInputLayout email = login.findViewById(R.id.til_login_email);
        assertEquals(login.getString(R.string.err_mobile_or_email), email.getError());

        type(login, R.id.edit_login_email, "ann@example.com");
        type(login, R.id.edit_login_password, "short");
        click(login, R.id.btn_login);
        // A valid email clears its error, and the five-letter password gets the under-8 error.
        assertNull(email.getError());
        assertEquals(login.getString(R.string.login_password_less_than_8),
                ((TextInputLayout) login.findViewById(R.id.til_login_password)).getError());
        // No session was opened, so neither bad input reached a login on the server.
        assertTrue(server.sessionIds("ann@example.com").isEmpty());
    }

    @Test
    public void facebookLogInWithSubscriptionOpensHome() {
        LoginManager.getInstance().logOut();
        // Ties this Facebook token to Ann's account.
        server.addFacebookUser("fb-token-ann", "ann@example.com");
        server.grantSubscription("ann@example.com", "Premium");
        ActivityLogin login = start();
        click(login, R.id.btn_login_fb);
        Screens.facebookSignsIn(login, "fb-token-ann");
        assertEquals(HOME, opened(login));
        // The Facebook login opened exactly one session for the account.
        assertEquals(1, server.sessionIds("ann@example.com").size());
    }

    @Test
    public void forgotPasswordShowsPageAndBackReturnsToLogin() {
        ActivityLogin login = start();
        click(login, R.id.txt_forgot_password);
        // Login finishes as the forgot-password page opens.
        assertTrue(login.isFinishing());
        ActivityForgotPassword page = next(login, ActivityForgotPassword.class);
        // The page's WebView loads lostpassword.html from the server's base URL.
        assertEquals(server.baseUrl() + "lostpassword.html",
                shadowOf((WebView) page.findViewById(R.id.webview_forgot_password)).getLastLoadedUrl());
        // The header's left control opens a new login screen and closes the page.
        click(page, R.id.global_header_left);
        assertEquals(ActivityLogin.class.getName(), opened(page));
        assertTrue(page.isFinishing());
    }
}
