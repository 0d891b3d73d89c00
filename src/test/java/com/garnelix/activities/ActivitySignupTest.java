/*
 * Robolectric tests of the sign-up screen, reached by tapping the sign-up link on the login
 * screen. fill types email and password, sets the terms checkbox and presses sign-up, so every
 * call is one full submit. The tests cover a successful sign-up that keeps a session cookie and
 * opens the subscription screen, the field checks in the order they apply, an address that is
 * already registered, and sign-up through Facebook.
 */
package com.garnelix.activities;

import static com.garnelix.activities.Screens.click;
import static com.garnelix.activities.Screens.next;
import static com.garnelix.activities.Screens.opened;
import static com.garnelix.activities.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.facebook.login.LoginManager;
import com.garnelix.R;
import com.garnelix.TestSupport;
import com.garnelix.utilities.PreferencesUtility;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySignupTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /** The sign-up screen, reached from the launcher's login screen. */
    private ActivitySignup signupScreen() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        click(login, R.id.txt_signup);
        // next returns the activity that the login screen started.
        return next(login, ActivitySignup.class);
    }

    private void fill(ActivitySignup signup, String email, String password, boolean terms) {
        // Both fields and the checkbox are set on every call, so a later call replaces what an
        // earlier one typed.
        type(signup, R.id.edit_signup_email, email);
        type(signup, R.id.edit_signup_password, password);
        ((CheckBox) signup.findViewById(R.id.cb_signup_tac)).setChecked(terms);
        click(signup, R.id.btn_signup);
    }

    @Test
    public void signUpKeepsCookieAndOpensSubscriptionScreen() {
        ActivitySignup signup = signupScreen();
        fill(signup, "bob@example.com", "password1", true);
        ActivitySubscription subscription = next(signup, ActivitySubscription.class);
        // The new address is handed on to the subscription screen as the "Email" extra.
        assertEquals("bob@example.com", subscription.getIntent().getStringExtra("Email"));
        assertTrue(server.passwordMatches("bob@example.com", "password1"));
        // Exactly one session must exist for the new account.
        assertEquals(server.sessionIds("bob@example.com").size(), 1);
        assertTrue(PreferencesUtility.getCookie(signup).length() > 0);
    }

    @Test
    public void fieldErrorsAndUntickedTermsStopSignUp() {
        ActivitySignup signup = signupScreen();
        TextInputLayout email = signup.findViewById(R.id.til_signup_email);
        TextInputLayout password = signup.findViewById(R.id.til_signup_password);
        // An empty email gets the "missing" error, while a value with no domain after "@" gets the
        // "incorrect" one.
        fill(signup, "", "password1", true);
        assertEquals(signup.getString(R.string.login_email_missing), email.getError());
        fill(signup, "bob@", "password1", true);
        assertEquals(signup.getString(R.string.login_email_incorrect), email.getError());
        // Once the email is valid its error must be cleared, and a one-character password gets the
        // under-eight-characters error.
        fill(signup, "bob@example.com", "x", true);
        assertNull(email.getError());
        assertEquals(signup.getString(R.string.login_password_less_than_8), password.getError());
        // With both fields valid but the terms unticked, the password error clears, a toast asks
        // to accept the terms and no activity is started.
        fill(signup, "bob@example.com", "password1", false);
        assertNull(password.getError());
        assertEquals(signup.getString(R.string.please_accept_tac), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    @Test
    public void alreadyRegisteredReturnsToLogin() {
        server.addAccount("bob@example.com", null, "password1");
        ActivitySignup signup = signupScreen();
        // Signing up again with another password must not change the stored password; the screen
        // opens the login screen and a toast ends with "is already registered!".
        fill(signup, "bob@example.com", "password2", true);
        assertEquals(ActivityLogin.class.getName(), opened(signup));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is already registered!"));
        assertTrue(server.passwordMatches("bob@example.com", "password1"));
    }

    @Test
    public void facebookSignUpWithoutSubscriptionOpensSubscriptionScreen() {
        // Logging out of the Facebook SDK first, so a login left from another test can't stand in
        // for the sign-in this test performs.
        LoginManager.getInstance().logOut();
        server.addFacebookUser("fb-token-bob", "bob@example.com");
        ActivitySignup signup = signupScreen();
        ((CheckBox) signup.findViewById(R.id.cb_signup_tac)).setChecked(true);
        click(signup, R.id.btn_signup_fb);
        // The server maps this token to the address added above, and that address reaches the
        // subscription screen as the "Email" extra.
        Screens.facebookSignsIn(signup, "fb-token-bob");
        ActivitySubscription subscription = next(signup, ActivitySubscription.class);
        assertEquals("bob@example.com", subscription.getIntent().getStringExtra("Email"));
    }
}
