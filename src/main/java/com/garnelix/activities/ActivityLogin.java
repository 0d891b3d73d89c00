/*
 * Signs a user in either with an email or phone number plus password, or with a Facebook access
 * token, then routes them by their account's subscriptions. A button press validates the input and
 * posts the login. A reply with a cookie stores it and fetches the account, which opens
 * MainActivity when subscriptions exist and the subscription page otherwise. A 403 reply carrying
 * a sessions map opens a dialog, and the chosen session id re-sends the same kind of login, picked
 * by whether the accessToken field is set. Facebook results reach the callback registered in
 * initialize only because onActivityResult forwards them to callbackManager.
 */
package com.garnelix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.garnelix.R;
import com.garnelix.constants.Defines;
import com.garnelix.constants.enums.CallingSource;
import com.garnelix.models.requests.ReqLogin;
import com.garnelix.models.requests.ReqLoginOAuth;
import com.garnelix.models.responses.ResAccount;
import com.garnelix.models.responses.ResLogin;
import com.garnelix.models.responses.ResLogout;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.AppFlyer;
import com.garnelix.utilities.GlobalHeaderUtil;
import com.garnelix.utilities.PreferencesUtility;
import com.garnelix.utilities.StringHelper;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.UserHelper;
import com.garnelix.utilities.Utils;
import com.garnelix.views.ButtonBrownBold;
import com.garnelix.views.IconDrawable;
import com.garnelix.views.TextViewBrownBold;
import com.garnelix.views.TextViewBrownRegular;

import java.util.Arrays;
import java.util.HashMap;

public class ActivityLogin extends BaseActivity {

    private EditText  emailMobileInput, passwordInput;
    private Button loginButton, fbLogin;
    private TextViewBrownRegular registerButton;
    /**
     * Created in initialize before LoginManager registers its callback on it, and fed by
     * onActivityResult; without that forwarding, no Facebook login result is ever delivered.
     */
    CallbackManager callbackManager;
    /**
     * Set from a successful Facebook login and cleared by each email login, so it records which
     * login type a session choice in showSessionDialog should retry.
     */
    AccessToken accessToken = null;
    TextInputLayout tilLoginEmail, tilLoginPassword;
    private TextViewBrownBold txtForgotPassword;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initialize();
    }

    /**
     * Re-enables both login buttons whenever the screen becomes visible, since the click handlers
     * disable them while a request or the Facebook flow is running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loginButton.setEnabled(true);
        fbLogin.setEnabled(true);
    }

    private void setOnClickListeners() {

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(ActivityLogin.this);
                startActivity(new Intent(ActivityLogin.this, ActivitySignup.class));
                finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(ActivityLogin.this);
                // Offline taps skip validation entirely and only show a toast.
                if (Utils.isOnline(ActivityLogin.this)) {
                    // A false result needs no extra message here, because isInputValid has already
                    // set the error on the failing field.
                    if (isInputValid()) {
                        // A null session id sends a plain login; only the session dialog calls
                        // Login with a chosen id.
                        Login(null);
                    }
                } else {
                    Toast.makeText(ActivityLogin.this,
                            getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        txtForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityLogin.this, ActivityForgotPassword.class));
                finish();
            }
        });

        fbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start another flow; the offline branch,
                // the logout reply or the Facebook callback enables it again.
                fbLogin.setEnabled(false);
                if (Utils.isOnline(ActivityLogin.this)) {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // A still-valid token means an earlier Facebook session exists, so the app
                    // logs out on the server, then clears the SDK session, and only then starts a
                    // new Facebook login. The reply's content is not checked, so the new login
                    // starts whatever the logout returned.
                    if (accessToken != null && !accessToken.isExpired()) {
                        progressBar.setVisibility(View.VISIBLE);
                        new NetCom(ActivityLogin.this).getLogout(new NetComRunnable<ResLogout>(new TypeToken<ResLogout>() {
                        }.getType()) {
                            @Override
                            public void run() {
                                Toast.makeText(ActivityLogin.this,
                                        getResources().getString(R.string.log_out_fb_session), Toast.LENGTH_SHORT).show();
                                fbLogin.setEnabled(true);
                                LoginManager.getInstance().logOut();
                                LoginManager.getInstance().logInWithReadPermissions(ActivityLogin.this, Arrays.asList("public_profile", "email"));
                            }
                        });
                    } else {
                        // Requests the public_profile and email permissions; the outcome arrives
                        // through the callback registered in initialize.
                        LoginManager.getInstance().logInWithReadPermissions(ActivityLogin.this, Arrays.asList("public_profile", "email"));
                    }
                } else {
                    Toast.makeText(ActivityLogin.this,
                            getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    fbLogin.setEnabled(true);
                }
            }
        });

    }

    /**
     * Checks the identifier field, then the password field, stopping at the first failure and
     * setting its error on the matching TextInputLayout; it returns true only when both pass. The
     * identifier must match Android's email or phone pattern. A phone match must also be 8 to 16
     * characters long, counting spaces and dashes: "12345" fails on length, while "+1 555 123
     * 4567" has 15 characters and passes. The trimmed password must be 8 to 64 characters long.
     */
    private boolean isInputValid() {

        try {

            boolean matches = false;
            String userInput = "";
            if (emailMobileInput != null && emailMobileInput.getText() != null) {
                if (TextUtil.isNotNullEmpty(emailMobileInput.getText().toString())) {
                    userInput = emailMobileInput.getText().toString().trim();
                    // Writes the trimmed text back so the field shows what will be sent; Login
                    // trims it again when it builds the request.
                    emailMobileInput.setText(emailMobileInput.getText().toString().trim());
                    matches = Patterns.EMAIL_ADDRESS.matcher(userInput).matches() || Patterns.PHONE.matcher(userInput).matches();

                }
            }

            if (!matches) {
                tilLoginEmail.setError(getResources().getString(R.string.err_mobile_or_email));
                return false;
            } else if (Patterns.PHONE.matcher(userInput).matches() && (userInput.length() < 8 || userInput.length() > 16)) {
                tilLoginEmail.setError(getResources().getString(R.string.err_mobile_or_email));
                return false;
            } else tilLoginEmail.setError(null);

            String password = "";
            if (passwordInput != null && passwordInput.getText() != null) {
                if (TextUtil.isNotNullEmpty(passwordInput.getText().toString())) {
                    password = passwordInput.getText().toString().trim();
                }
            }

            // Cleared before the checks so an old message does not stay once the password becomes
            // valid.
            tilLoginPassword.setError(null);
            if (!TextUtil.isNotNullEmpty(password)) {
                tilLoginPassword.setError(getString(R.string.login_password_missing));
                return false;
            } else if (password.length() < 8) {
                tilLoginPassword.setError(getString(R.string.login_password_less_than_8));
                return false;
            } else if (password.length() > 64) {
                tilLoginPassword.setError(getString(R.string.login_password_greater_than_64));
                return false;
            }
            return true;

        } catch (Exception ex) {
        }
        // Reached only after an exception, because every path inside the try returns.
        return false;
    }

    /**
     * Posts the trimmed credentials with the device name, adding sessionId only when it is
     * non-empty. In the reply, an empty type with a cookie counts as success: the cookie is stored
     * and setUserAccountInfo takes over. An empty type without a cookie shows the server's message
     * or a generic one. A 403 reply shows the session picker when it has sessions, and a
     * too-many-sessions toast when it has none. Anything else counts as a network error.
     */
    private void Login(final String sessionId) {

        // An email login is now the last login type, so a session choice retries it and not an
        // earlier Facebook attempt.
        accessToken = null;
        ReqLogin reqLogin = new ReqLogin();
        reqLogin.email = emailMobileInput.getText().toString().trim();
        reqLogin.password = passwordInput.getText().toString().trim();
        reqLogin.device = StringHelper.getDeviceName();

        if (TextUtil.isNotNullEmpty(sessionId)) {
            reqLogin.sessionId = sessionId;
        }

        if (!isFinishing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Kept disabled until the reply is handled, either at the end of this handler or, on
        // success, in setUserAccountInfo's finally block.
        loginButton.setEnabled(false);
        new NetCom(this).postLogin(new NetComRunnable<ResLogin>(ResLogin.class) {
            @Override
            public void run() {
                // Only an empty type can succeed. A non-empty type falls through to the 403 checks
                // or to the network-error branch.
                if (responseData != null && TextUtils.isEmpty(responseData.type)) {
                    if (!TextUtils.isEmpty(responseData.cookie)) {
                        PreferencesUtility.setCookie(ActivityLogin.this, responseData.cookie);
                        //goTo home page.
                        setUserAccountInfo();

                        //AppsFlyer
                        AppFlyer.trackEventLoginSuccess(ActivityLogin.this, "email");
                        // The early return skips hiding the progress bar and re-enabling the login
                        // button, so both stay as they are until setUserAccountInfo's reply.
                        return;
                    } else {
                        String errorMessage = "";
                        if (!TextUtils.isEmpty(responseData.errorMessage)) {
                            errorMessage = responseData.errorMessage;
                        } else {
                            errorMessage = getString(R.string.network_error);
                        }
                        Toast.makeText(ActivityLogin.this, errorMessage, Toast.LENGTH_SHORT).show();

                        //AppsFlyer
                        AppFlyer.trackEventLoginFailed(ActivityLogin.this, "email", errorMessage);
                    }
                } else if (responseData != null && responseCode == 403 && responseData.sessions != null) {
                    // Reached only when type is non-empty, because an empty type is taken by the
                    // first branch even on a 403.
                    showSessionDialog(responseData.sessions);
                } else if (responseCode == 403) {
                    Toast.makeText(ActivityLogin.this, getString(R.string.login_too_many_sessions), Toast.LENGTH_SHORT).show();
                } else {
                    //AppsFlyer
                    AppFlyer.trackEventLoginFailed(ActivityLogin.this, "email", getString(R.string.network_error));

                    Toast.makeText(ActivityLogin.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }

                // Runs after every branch except success, which returned early.
                if (!isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                }

                loginButton.setEnabled(true);
            }
        }, reqLogin);
    }

    /**
     * Fetches the account once a login has stored its cookie. A non-empty subscriptions list saves
     * the product name and opens MainActivity. A null or empty list hands the account id and email
     * to the subscription page. The finally block hides the progress bar and re-enables the login
     * button on every outcome, including a swallowed exception.
     */
    private void setUserAccountInfo() {

        if (!isFinishing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        new NetCom(this).getAccount(new NetComRunnable<ResAccount>(new TypeToken<ResAccount>() {
        }.getType()) {
            @Override
            public void run() {
                try {
                    if (responseData != null) {
                        if (responseData.getSubscriptions() != null && responseData.getSubscriptions().size() > 0) {
                            UserHelper.setProductName(ActivityLogin.this, responseData);
                            goToHomePage();
                        } else {
                            // The source is passed as an enum ordinal, so reordering the
                            // CallingSource constants changes the number the subscription page
                            // receives.
                            UserHelper.goToSubscriptionPage(ActivityLogin.this, responseData.getAccountId(), responseData.getEmail(), CallingSource.ActivityLogin.ordinal());
                        }
                    } else {
                        Toast.makeText(ActivityLogin.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                } finally {
                    if (!isFinishing()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    loginButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Finishing removes this screen, so Back from MainActivity does not return to the login form.
     */
    private void goToHomePage() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Handles the reply the same way Login does, but sends a ReqLoginOAuth carrying the Facebook
     * token. It re-enables loginButton rather than fbLogin, because the Facebook callback has
     * already enabled fbLogin before calling this method.
     */
    private void postFBLogin(String accessTokenString, String sessionId) {

        ReqLoginOAuth loginOAuth = new ReqLoginOAuth();
        // Fixed values: the device is the literal "android" here, whereas the email login sends
        // StringHelper.getDeviceName().
        loginOAuth.setDevice("android");
        loginOAuth.setAuthType("Facebook");
        loginOAuth.setAuthToken(accessTokenString);
        if (!TextUtils.isEmpty(sessionId)) {
            loginOAuth.setSessionId(sessionId);
        }

        if (!isFinishing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        new NetCom(ActivityLogin.this).postFBLogin(new NetComRunnable<ResLogin>(new TypeToken<ResLogin>() {
        }.getType()) {
            @Override
            public void run() {

                try {
                    // As in Login, a non-empty type is never treated as success, so a 403 with
                    // sessions reaches showSessionDialog only when type is set.
                    if (responseData != null && TextUtils.isEmpty(responseData.type)) {
                        if (!TextUtils.isEmpty(responseData.cookie)) {
                            PreferencesUtility.setCookie(ActivityLogin.this, responseData.cookie);
                            //goTo home page.
                            setUserAccountInfo();

                            //AppsFlyer
                            AppFlyer.trackEventLoginSuccess(ActivityLogin.this, "facebook");
                            return;
                        } else {
                            String errorMessage = "";
                            if (!TextUtils.isEmpty(responseData.errorMessage)) {
                                errorMessage = responseData.errorMessage;
                            } else {
                                errorMessage = getString(R.string.network_error);
                            }
                            Toast.makeText(ActivityLogin.this, errorMessage, Toast.LENGTH_SHORT).show();

                            //AppsFlyer
                            AppFlyer.trackEventLoginFailed(ActivityLogin.this, "facebook", errorMessage);
                        }
                    } else if (responseData != null && responseCode == 403 && responseData.sessions != null) {
                        showSessionDialog(responseData.sessions);
                    } else if (responseCode == 403) {
                        Toast.makeText(ActivityLogin.this, getString(R.string.login_too_many_sessions), Toast.LENGTH_SHORT).show();
                    } else {
                        //AppsFlyer
                        AppFlyer.trackEventLoginFailed(ActivityLogin.this, "facebook", getString(R.string.network_error));

                        Toast.makeText(ActivityLogin.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }

                    if (!isFinishing()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    loginButton.setEnabled(true);
                } catch (Exception e) {
                }

            }
        }, loginOAuth);
    }

    /**
     * Binds the views, registers the Facebook callback, attaches the click listeners and sets the
     * icon drawables. The listeners and the callback exist before any user action can reach them.
     * A user who is already logged in is sent to MainActivity partway through, and the icon setup
     * below still runs on the finishing activity.
     */
    private void initialize() {

        fbLogin = findViewById(R.id.btn_login_fb);
        tilLoginEmail = findViewById(R.id.til_login_email);
        tilLoginPassword = findViewById(R.id.til_login_password);
        loginButton = findViewById(R.id.btn_login);
        emailMobileInput = findViewById(R.id.edit_login_email);
        passwordInput = findViewById(R.id.edit_login_password);
        registerButton = findViewById(R.id.txt_signup);

        progressBar = findViewById(R.id.progressbar);

        callbackManager = CallbackManager.Factory.create();
        txtForgotPassword = findViewById(R.id.txt_forgot_password);

        // Appends a question mark to the shared forgot_password string instead of keeping a
        // separate resource.
        txtForgotPassword.setText(getResources().getString(R.string.forgot_password) + "?");

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult result) {
                        // Re-enables the button and hides the spinner before the server login;
                        // postFBLogin then shows the spinner again.
                        fbLogin.setEnabled(true);
                        if (!isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (result != null) {
                            // Storing the token makes a later session choice retry the Facebook
                            // login instead of the email one.
                            accessToken = result.getAccessToken();
                            Toast.makeText(ActivityLogin.this,
                                    getResources().getString(R.string.log_in_fb_success), Toast.LENGTH_SHORT).show();
                            // Passes no session id; a session id is only added when the user picks
                            // one from the dialog after a 403.
                            postFBLogin(accessToken.getToken(), null);
                        }
                    }

                    @Override
                    public void onCancel() {
                        fbLogin.setEnabled(true);
                        if (!isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        Toast.makeText(ActivityLogin.this,
                                getResources().getString(R.string.log_in_fb_cancel), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        fbLogin.setEnabled(true);
                        if (!isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        // Prefers the SDK's own message and falls back to the generic error string
                        // when there is none.
                        if (exception != null && TextUtil.isNotNullEmpty(exception.getMessage())) {
                            Toast.makeText(ActivityLogin.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ActivityLogin.this,
                                    getResources().getString(R.string.log_in_fb_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        setOnClickListeners();

        // A user who is already logged in skips this screen: MainActivity opens and this activity
        // finishes.
        if (UserHelper.isUserLoggedIn(this)) {
            goToHomePage();
        }

        // One font asset serves as the header arrow and as the email and password icons; each
        // character passed to setText selects a glyph from it.
        Typeface fontAwesome = Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf");
        GlobalHeaderUtil.setGlobalHeaderLeftText(this,"\uf060",fontAwesome,new GlobalHeaderUtil().new SetOnClickGlobalHeaderView(this));

        //region email Icon
        IconDrawable iconDrawable = new IconDrawable(this);
        // Each icon is an IconDrawable that draws one font character at 20dip, centred and in
        // white, placed as the left compound drawable of its view.
        iconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        iconDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        iconDrawable.setTypeface(fontAwesome);
        iconDrawable.setText("\uf007");
        iconDrawable.setTextColor(getResources().getColor(R.color.white));
        EditText editText = findViewById(R.id.edit_login_email);
        editText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        //endregion

        //region password Icon
        iconDrawable = new IconDrawable(this);
        iconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        iconDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        iconDrawable.setTypeface(fontAwesome);
        iconDrawable.setText("\uf023");
        iconDrawable.setTextColor(getResources().getColor(R.color.white));
        editText = findViewById(R.id.edit_login_password);
        editText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        //endregion

        //region fb Icon
        Typeface fbIcon = Typeface.createFromAsset(getAssets(), "fonts/fa-brands-400.ttf");
        // The Facebook icon is drawn from a second font asset but otherwise gets the same size,
        // alignment and colour as the field icons.
        iconDrawable = new IconDrawable(this);
        iconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        iconDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        iconDrawable.setTypeface(fbIcon);
        iconDrawable.setText("\uf09a");
        iconDrawable.setTextColor(getResources().getColor(R.color.white));
        // This finds the same view as fbLogin, typed as ButtonBrownBold.
        ButtonBrownBold btnFB = findViewById(R.id.btn_login_fb);
        btnFB.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        //endregion
    }

    /**
     * Lists the session values as dialog items and maps the tapped index back to its key. Both
     * arrays are built by iterating the same unmodified HashMap, so position i in each refers to
     * the same entry: with a1 mapped to Phone and b2 mapped to Tablet, tapping Tablet sends b2.
     */
    private void showSessionDialog(HashMap<String, String> sessionsIds) {

        final String[] keys = sessionsIds.keySet().toArray(new String[sessionsIds.size()]);
        final String[] values = sessionsIds.values().toArray(new String[sessionsIds.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this,R.style.DialogTheme);
        builder.setTitle(getString(R.string.login_too_many_sessions_choose));
        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry the last login type with the chosen session
                if (accessToken != null && accessToken.getToken() != null) {
                    postFBLogin(accessToken.getToken(), keys[which]);
                } else {
                    Login(keys[which]);
                }
            }
        });

        // Cancel only dismisses the dialog; no login is retried. The login handler has already
        // reset the progress bar and the login button before showing the dialog.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must run for every result, so the Facebook SDK can turn its login activity's result into
        // onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Defines.OPEN_NEXT_ACTIVITY is only compared here. If the user is logged in when that
        // result returns, this screen closes.
        if (requestCode == Defines.OPEN_NEXT_ACTIVITY && UserHelper.isUserLoggedIn(ActivityLogin.this)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
