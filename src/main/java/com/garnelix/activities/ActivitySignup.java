/*
 * Lets a new user create an account by email and password or through a Facebook login, then sends
 * them on to the subscription page or the home screen. The email path runs isInputValid, then
 * Signup posts a ReqSignup through NetCom and, when a cookie comes back, stores it and opens the
 * subscription page. The Facebook path asks LoginManager for a login; its result reaches the
 * callback registered in initialize only through callbackManager in onActivityResult, and that
 * callback hands the token to postFBLogin. A cookie from postFBLogin triggers setUserAccountInfo,
 * which routes by whether the account has subscriptions. A 403 with a body opens a session picker
 * that calls postFBLogin again with the chosen session id, reusing the saved accessToken field.
 */
package com.garnelix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.garnelix.models.requests.ReqLoginOAuth;
import com.garnelix.models.requests.ReqSignup;
import com.garnelix.models.responses.ResAccount;
import com.garnelix.models.responses.ResLogin;
import com.garnelix.models.responses.ResLogout;
import com.garnelix.models.responses.ResSignup;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.AppFlyer;
import com.garnelix.utilities.DevLogger;
import com.garnelix.utilities.GlobalHeaderUtil;
import com.garnelix.utilities.PreferencesUtility;
import com.garnelix.utilities.StringHelper;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.UserHelper;
import com.garnelix.utilities.Utils;
import com.garnelix.views.ButtonBrownBold;
import com.garnelix.views.IconDrawable;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;

public class ActivitySignup extends BaseActivity {
    private EditText                  emailInput;
    private EditText                  passwordInput;
    private Button                    fbLogin;
    /**
     * Show the validation messages set by isInputValid; both are cleared at the start of every
     * validation run.
     */
    TextInputLayout                   tilLoginEmail, tilLoginPassword;
    private CheckBox                  checkBoxTAC;
    private ButtonBrownBold           btnSignup;
    /**
     * Created before registerCallback so the login callback has a manager to attach to;
     * onActivityResult feeds it the SDK results.
     */
    CallbackManager callbackManager;
    /**
     * Stays null until a Facebook login succeeds; showSessionDialog resends this token, so picking
     * a session does nothing while it is null.
     */
    AccessToken accessToken = null;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // initialize must run after setContentView because every findViewById call in it depends
        // on the inflated layout.
        initialize();
    }

    private void initialize() {
        //facebook view
        fbLogin = findViewById(R.id.btn_signup_fb);
        //end fb
        tilLoginEmail = findViewById(R.id.til_signup_email);
        tilLoginPassword = findViewById(R.id.til_signup_password);

        checkBoxTAC = findViewById(R.id.cb_signup_tac);
        // Html.fromHtml renders the markup in the accept_tac string, and Linkify with
        // LinkMovementMethod makes the links in the checkbox label tappable.
        checkBoxTAC.setText(Html.fromHtml(getResources().getString(R.string.accept_tac)));
        Linkify.addLinks(checkBoxTAC, Linkify.ALL);
        checkBoxTAC.setMovementMethod(LinkMovementMethod.getInstance());

        //callback for facebook
        callbackManager = CallbackManager.Factory.create();
        fbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms check comes before the button is disabled, so an unchecked box returns
                // early without leaving the button disabled.
                if (!((CheckBox) findViewById(R.id.cb_signup_tac)).isChecked()) {
                    Toast.makeText(ActivitySignup.this, getString(R.string.please_accept_tac), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Disabled to block repeat taps; it is re-enabled in the offline branch, after the
                // logout reply, and in each of the three login callbacks.
                fbLogin.setEnabled(false);

                if (Utils.isOnline(ActivitySignup.this)) {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    // A null or expired token means there is no usable session, so a fresh login
                    // starts at once with the public_profile and email permissions.
                    if (accessToken == null || accessToken.isExpired()) {
                        LoginManager.getInstance().logInWithReadPermissions(ActivitySignup.this, Arrays.asList("public_profile", "email"));
                    } else {
                        // an active facebook session is logged out before logging in again
                        progressBar.setVisibility(View.VISIBLE);
                        NetCom nCom = new NetCom(ActivitySignup.this);
                        NetComRunnable<ResLogout> netRun = new NetComRunnable<ResLogout>(
                                new TypeToken<ResLogout>() {
                                }.getType()) {
                            // Runs after the logout request answers and does not check
                            // responseData, so the SDK logout and the new login happen whatever
                            // the server returned.
                            @Override
                            public void run() {
                                Toast.makeText(ActivitySignup.this, getResources().getString(R.string.log_out_fb_session), Toast.LENGTH_SHORT).show();
                                fbLogin.setEnabled(true);
                                LoginManager.getInstance().logOut();
                                LoginManager.getInstance().logInWithReadPermissions(ActivitySignup.this, Arrays.asList("public_profile", "email"));

                            }
                        };
                        nCom.getLogout(netRun);

                    }
                } else {
                    Toast.makeText(ActivitySignup.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    fbLogin.setEnabled(true);
                }
            }

        });

        // Registered once in initialize; LoginManager delivers results here only after
        // onActivityResult passes them to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        fbLogin.setEnabled(true);
                        // The isFinishing guard keeps the progress bar untouched once the activity
                        // is closing; the same guard appears in the other callbacks and requests.
                        if (!isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (loginResult != null) {
                            // Saved to the field so that a later session choice in
                            // showSessionDialog can resend the same token with a session id.
                            accessToken = loginResult.getAccessToken();
                            Toast.makeText(ActivitySignup.this, getResources().getString(R.string.log_in_fb_success), Toast.LENGTH_SHORT).show();
                            // A null sessionId makes postFBLogin leave the session id off the
                            // request on this first attempt.
                            postFBLogin(accessToken.getToken(), null);
                        }


                    }

                    @Override
                    public void onCancel() {
                        fbLogin.setEnabled(true);
                        if (!isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        Toast.makeText(ActivitySignup.this, getResources().getString(R.string.log_in_fb_cancel), Toast.LENGTH_SHORT).show();


                    }

                    @Override
                    public void onError(FacebookException exception) {
                        fbLogin.setEnabled(true);
                        if (!isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        // The SDK's own message is shown when it has text; a null exception or an
                        // empty message falls back to the generic log_in_fb_error string.
                        if (exception != null && TextUtil.isNotNullEmpty(exception.getMessage())) {
                            Toast.makeText(ActivitySignup.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ActivitySignup.this, getResources().getString(R.string.log_in_fb_error), Toast.LENGTH_SHORT).show();
                        }


                    }
                });

        // setting up header text
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf");
        // Sets the header's left text as a glyph from the solid icon font; the click handler
        // object comes from GlobalHeaderUtil.
        GlobalHeaderUtil.setGlobalHeaderLeftText(
                this,
                "\uF060",
                tf,
                new GlobalHeaderUtil().new SetOnClickGlobalHeaderView(this));

        // text field drawable
        IconDrawable iconEmail = new IconDrawable(this);
        // Each field icon is a single glyph from the icon font, drawn at 20dip, centered and
        // white, as the left compound drawable of its view.
        iconEmail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        iconEmail.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        iconEmail.setTypeface(tf);
        iconEmail.setText("\uF007");
        iconEmail.setTextColor(getResources().getColor(R.color.white));
        ((EditText) findViewById(R.id.edit_signup_email)).setCompoundDrawablesWithIntrinsicBounds(iconEmail, null, null, null);

        IconDrawable iconPassword = new IconDrawable(this);
        iconPassword.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        iconPassword.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        iconPassword.setTypeface(tf);
        iconPassword.setText("\uF023");
        iconPassword.setTextColor(getResources().getColor(R.color.white));
        ((EditText) findViewById(R.id.edit_signup_password)).setCompoundDrawablesWithIntrinsicBounds(iconPassword, null, null, null);
        //set facebook icon


        Typeface facebookICONS = Typeface.createFromAsset(getAssets(), "fonts/fa-brands-400.ttf");
        // The Facebook button icon uses the brands font file instead of the solid font used for
        // the header and the two fields.
        IconDrawable iconfacebook = new IconDrawable(this);
        iconfacebook.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        iconfacebook.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        iconfacebook.setTypeface(facebookICONS);
        iconfacebook.setText("\uF09A");
        iconfacebook.setTextColor(getResources().getColor(R.color.white));
        ((ButtonBrownBold) findViewById(R.id.btn_signup_fb)).setCompoundDrawablesWithIntrinsicBounds(iconfacebook, null, null, null);

        btnSignup = findViewById(R.id.btn_signup);

        emailInput = findViewById(R.id.edit_signup_email);
        passwordInput = findViewById(R.id.edit_signup_password);

        progressBar = findViewById(R.id.progressbar);

        // Listeners are attached last because the signup handler uses btnSignup, which is only
        // assigned a few lines above.
        setOnClickListeners();

    }


    private void setOnClickListeners() {

        // The login link hides the keyboard, opens ActivityLogin and finishes this screen, so Back
        // from login does not return here.
        findViewById(R.id.txt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(ActivitySignup.this);
                startActivity(new Intent(ActivitySignup.this, ActivityLogin.class));
                finish();
            }
        });
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(ActivitySignup.this);
                if (isInputValid()) {
                    Signup(null);
                }
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error shows at a
     * time: an empty email is reported without the password being checked. Lengths are counted
     * after trimming, so the accepted range is 8 to 64 characters inclusive; "  abc12345  " trims
     * to 8 and passes, while 7 or 65 characters fail.
     */
    private boolean isInputValid() {
        String email = "";
        String password = "";
        if (emailInput != null && emailInput.getText() != null && emailInput.getText().toString() != null) {
            email = emailInput.getText().toString().trim();
        }

        if (passwordInput != null && passwordInput.getText() != null && passwordInput.getText().toString() != null) {
            password = passwordInput.getText().toString().trim();
        }

        // Old errors are cleared first so that a field the user has fixed no longer shows a stale
        // message.
        tilLoginEmail.setError(null);
        tilLoginPassword.setError(null);
        if (TextUtils.isEmpty(email)) {
            tilLoginEmail.setError(getString(R.string.login_email_missing));
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilLoginEmail.setError(getString(R.string.login_email_incorrect));
            return false;
        } else if (TextUtils.isEmpty(password)) {
            tilLoginPassword.setError(getString(R.string.login_password_missing));
            return false;
        } else if (password.length() < 8) {
            tilLoginPassword.setError(getString(R.string.login_password_less_than_8));
            return false;
        } else if (password.length() > 64) {
            tilLoginPassword.setError(getString(R.string.login_password_greater_than_64));
            return false;
        } else if (!((CheckBox) findViewById(R.id.cb_signup_tac)).isChecked()) {
            Toast.makeText(ActivitySignup.this, getString(R.string.please_accept_tac), Toast.LENGTH_SHORT).show();
            return false;
        }


        return true;
    }

    /**
     * Sends the trimmed email and password, the same values isInputValid approved, together with
     * the device name, and disables the signup button until the reply. The reply handler hides the
     * progress bar and re-enables the button on every path.
     */
    private void Signup(String accountId) {
        ReqSignup reqObj = new ReqSignup();
        reqObj.setEmail((emailInput.getText().toString()).trim());
        reqObj.setPassword(passwordInput.getText().toString().trim());
        reqObj.setDevice(StringHelper.getDeviceName());
        if (!isFinishing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        btnSignup.setEnabled(false);
        NetCom nCom = new NetCom(this);
        NetComRunnable<ResSignup> netRun = new NetComRunnable<ResSignup>(
                ResSignup.class) {
            @Override
            public void run() {
                // Outcomes: account plus cookie is success; account without cookie shows the
                // server message or network_error; no account but a message shows that message; no
                // account and no message shows nothing; a null response shows network_error.
                if (responseData != null) {
                    if (responseData.getAccount() != null) {
                        if (!TextUtils.isEmpty(responseData.getCookie())) {
                            PreferencesUtility.setCookie(ActivitySignup.this, responseData.getCookie());
                            AppFlyer.trackEventRegisterSuccess(ActivitySignup.this, "email");
                            // The CallingSource ordinal tells the subscription page which screen
                            // opened it.
                            UserHelper.goToSubscriptionPage(ActivitySignup.this, responseData.getAccount().getAccountId(), responseData.getAccount().getEmail(), CallingSource.ActivitySignup.ordinal());
                        } else {
                            String errorMessage = !TextUtils.isEmpty(responseData.getErrorMessage()) ? responseData.getErrorMessage() : getString(R.string.network_error);
                            // An error ending with Defines.ALREADY_REGISTERED leaves through
                            // onBackPressed, so Utils.onActivitySignupBackPressed decides where to
                            // go; the toast and failure event still follow.
                            if (!TextUtils.isEmpty(responseData.getErrorMessage())
                                    && responseData.getErrorMessage().trim().endsWith(Defines.ALREADY_REGISTERED)) {
                                onBackPressed();
                            }
                            Toast.makeText(ActivitySignup.this, errorMessage, Toast.LENGTH_SHORT).show();
                            AppFlyer.trackEventRegisterFailed(ActivitySignup.this, "email", errorMessage);
                        }
                    } else if (!TextUtils.isEmpty(responseData.getErrorMessage())) {
                        Toast.makeText(ActivitySignup.this, responseData.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        if (responseData.getErrorMessage().trim().endsWith(Defines.ALREADY_REGISTERED)) {
                            onBackPressed();
                        }
                        AppFlyer.trackEventRegisterFailed(ActivitySignup.this, "email", responseData.getErrorMessage());
                    }

                } else {
                    Toast.makeText(ActivitySignup.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
                if (!isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                }
                btnSignup.setEnabled(true);
            }
        };
        nCom.postSignup(netRun, reqObj);
    }

    /**
     * Facebook results must be forwarded here or the login callback never fires.
     * Defines.OPEN_NEXT_ACTIVITY is the home screen started by goToHomePage; if the user is still
     * logged in when it returns, this screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Defines.OPEN_NEXT_ACTIVITY) {
            if (UserHelper.isUserLoggedIn(ActivitySignup.this)) {
                finish();
            }
        }
    }

    /**
     * Marks the request as an android device with the Facebook auth type; the session id is
     * attached only when it has text, so the first attempt carries none and retries from the
     * session dialog carry the chosen id.
     */
    private void postFBLogin(final String token, final String sessionId) {
        ReqLoginOAuth reqObj = new ReqLoginOAuth();
        reqObj.setDevice("android");
        reqObj.setAuthType("Facebook");
        reqObj.setAuthToken(token);
        if (!TextUtils.isEmpty(sessionId)) {
            reqObj.setSessionId(sessionId);
        }
        if (!isFinishing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        NetCom nCom = new NetCom(this);
        NetComRunnable<ResLogin> netRun = new NetComRunnable<ResLogin>(
                new TypeToken<ResLogin>() {
                }.getType()) {
            @Override
            public void run() {

                try {
                    // An empty type marks a normal login reply. Otherwise a 403 with a body opens
                    // the session picker, a 403 with no body shows the too-many-sessions toast,
                    // and every other case records a failure and shows network_error.
                    if (responseData != null && TextUtils.isEmpty(responseData.type)) {
                        if (!TextUtils.isEmpty(responseData.cookie)) {
                            PreferencesUtility.setCookie(ActivitySignup.this, responseData.cookie);
                            setUserAccountInfo();
                            AppFlyer.trackEventRegisterSuccess(ActivitySignup.this, "facebook");
                        } else {
                            String errorMessage;
                            if (!TextUtils.isEmpty(responseData.errorMessage)) {
                                errorMessage = responseData.errorMessage;
                            } else {
                                errorMessage = getString(R.string.network_error);
                            }
                            Toast.makeText(ActivitySignup.this, errorMessage, Toast.LENGTH_SHORT).show();
                            AppFlyer.trackEventRegisterFailed(ActivitySignup.this, "facebook", errorMessage);
                        }
                    } else if (responseData != null && responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        showSessionDialog(responseData.sessions);
                    } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        Toast.makeText(ActivitySignup.this, getString(R.string.login_too_many_sessions), Toast.LENGTH_SHORT).show();
                    } else {
                        AppFlyer.trackEventRegisterFailed(ActivitySignup.this, "facebook", getString(R.string.network_error));
                        Toast.makeText(ActivitySignup.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                    progressBar.setVisibility(View.GONE);
                } catch (Exception ce) {

                }

            }
        };
        nCom.postFBLogin(netRun, reqObj);

    }


    /**
     * Fetches the account once the cookie is stored; at least one subscription saves the product
     * name and opens the home screen, while an empty or missing list opens the subscription page.
     */
    private void setUserAccountInfo() {

        NetCom nCom = new NetCom(this);
        NetComRunnable<ResAccount> netRun = new NetComRunnable<ResAccount>(
                new TypeToken<ResAccount>() {
                }.getType()) {
            @Override
            public void run() {

                try {
                    if (responseData != null) {
                        if (responseData.getSubscriptions() != null && responseData.getSubscriptions().size() > 0) {
                            UserHelper.setProductName(ActivitySignup.this, responseData);
                            goToHomePage();
                        } else {
                            UserHelper.goToSubscriptionPage(ActivitySignup.this, responseData.getAccountId(), responseData.getEmail(), CallingSource.ActivitySignup.ordinal());
                        }
                    } else {
                        Toast.makeText(ActivitySignup.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {

                }

            }
        };
        nCom.getAccount(netRun);
    }

    /**
     * Started for a result with Defines.OPEN_NEXT_ACTIVITY, so onActivityResult can close this
     * screen when the user returns still logged in.
     */
    private void goToHomePage() {
        Intent intent = new Intent(ActivitySignup.this, MainActivity.class);
        startActivityForResult(intent, Defines.OPEN_NEXT_ACTIVITY);
    }
    /**
     * A null map shows no dialog. The list shows session names, and a tap retries postFBLogin with
     * the matching session id.
     */
    private void showSessionDialog(HashMap<String, String> sessions) {
        if (sessions == null) {
            return;
        }
        // Both arrays come from the same unchanged HashMap, so its key and value iterations run in
        // the same order and the name at position which pairs with the id at that position.
        final String[] sessionIds = sessions.keySet().toArray(new String[sessions.size()]);
        String[] sessionNames = sessions.values().toArray(new String[sessions.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(getString(R.string.login_too_many_sessions_choose));
        builder.setItems(sessionNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retrying needs the token saved by the login callback.
                if (accessToken != null && accessToken.getToken() != null) {
                    postFBLogin(accessToken.getToken(), sessionIds[which]);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back handling is delegated to Utils; Signup also calls it when the server reports the
        // email as already registered.
        Utils.onActivitySignupBackPressed(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Logs a verbose line when the activity is destroyed.
        DevLogger.verbose("Destroyed", "ActivitySignup");
    }

}
