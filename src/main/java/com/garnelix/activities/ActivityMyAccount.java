/*
 * Shows the signed-in account's login name, a masked password field and the active subscriptions,
 * and lets the user change the password or go add subscriptions. setUserAccountInfo asks NetCom
 * for the account and fills the views in its callback. It runs from initialize, and again from
 * onResume only after the add-more button has set refreshOnResume. The password field first shows
 * the passwordStars placeholder. A tap on its right-hand drawable checks the typed value and opens
 * a dialog whose confirm comes back through onPositiveButtonClicked to changePassword.
 * cancelSubscription is reached through the other onPositiveButtonClicked overload and reloads the
 * account when it succeeds.
 */
package com.garnelix.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.garnelix.R;
import com.garnelix.adapters.ActiveSubscriptionsAdapter;
import com.garnelix.constants.enums.AlertAction;
import com.garnelix.constants.enums.CallingSource;
import com.garnelix.interfaces.CustomDialogClickListener;
import com.garnelix.models.requests.ReqCancelSubscription;
import com.garnelix.models.requests.ReqChangePassword;
import com.garnelix.models.responses.ResAccount;
import com.garnelix.models.responses.ResCancelSubscription;
import com.garnelix.models.responses.ResChangePassword;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.Converter;
import com.garnelix.utilities.CustomDialog;
import com.garnelix.utilities.GlobalHeaderUtil;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.UserHelper;
import com.garnelix.views.ButtonDrawable;
import com.garnelix.views.IconDrawable;

/**
 * Acts as the CustomDialog listener, so confirm clicks from the password and cancellation dialogs
 * return to the onPositiveButtonClicked overloads below.
 */
public class ActivityMyAccount extends BaseActivity implements CustomDialogClickListener {
    private ProgressBar progressBar;
    private TextInputLayout tilAccountPassword;
    private EditText editAccountEmail;
    private EditText editAccountPassword;
    private RadioButton rbAccountProduct;
    private Button btnAddMore;
    /**
     * Kept as a field so the right-hand button can be rebuilt with another label (edit or save)
     * while keeping the same colour, font and size settings.
     */
    private ButtonDrawable.IShapeBuilder shapeBuilder;
    /**
     * Reused as the left drawable each time the password field's compound drawables are replaced.
     */
    private IconDrawable passwordIcon;

    /**
     * Put into the password field after each account load. The touch handler, the text watcher and
     * isPasswordFilled compare the field with it to tell the placeholder from text the user typed.
     */
    private String passwordStars = "*********";
    /**
     * Filled from the account response and passed to the subscription page; it stays empty until a
     * load succeeds.
     */
    private String accountId = "";
    /**
     * Set only when the response has a non-empty email, so a phone-only account leaves the earlier
     * value in place.
     */
    private String email = "";

    ActiveSubscriptionsAdapter activeSubscriptionsAdapter;

    /**
     * Lets a return from the subscription page reload the account once; onResume clears it before
     * reloading.
     */
    private boolean refreshOnResume = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_account);

        // initialize looks up views from the layout, so it must run after setContentView.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (refreshOnResume) {
            refreshOnResume = false;
            setUserAccountInfo();
        }
    }

    private void initialize() {

        progressBar = findViewById(R.id.progressbar);

        tilAccountPassword = findViewById(R.id.til_account_password);

        editAccountEmail = findViewById(R.id.edit_account_email);
        editAccountPassword = findViewById(R.id.edit_account_password);
        rbAccountProduct = findViewById(R.id.rb_account_product);
        btnAddMore = findViewById(R.id.btn_add_more);

        activeSubscriptionsAdapter = new ActiveSubscriptionsAdapter(this);
        // The adapter is attached before setUserAccountInfo is called, so the response callback
        // can hand items to activeSubscriptionsAdapter.
        RecyclerView rvActiveSubscriptions = findViewById(R.id.rv_subtitle_list);
        rvActiveSubscriptions.setAdapter(activeSubscriptionsAdapter);
        rvActiveSubscriptions.setLayoutManager(new LinearLayoutManager(this));

        setUserAccountInfo();

        // This icon font supplies the glyphs for the header, both field icons and the subscription
        // radio button.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf");

        // The header's left text is a glyph from the icon font, with a click handler from
        // GlobalHeaderUtil.
        GlobalHeaderUtil.setGlobalHeaderLeftText(this,
                "\uF060",
                font,
                new GlobalHeaderUtil().new SetOnClickGlobalHeaderView(this));

        IconDrawable emailDrawable = new IconDrawable(this);
        emailDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        emailDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        emailDrawable.setTypeface(font);
        emailDrawable.setText("\uF007");
        emailDrawable.setTextColor(getResources().getColor(R.color.white));
        editAccountEmail.setCompoundDrawablesWithIntrinsicBounds(emailDrawable, null, null, null);

        passwordIcon = new IconDrawable(this);
        passwordIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        passwordIcon.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        passwordIcon.setTypeface(font);
        passwordIcon.setText("\uF3C1");
        passwordIcon.setTextColor(getResources().getColor(R.color.white));

        shapeBuilder = ButtonDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .useFont(Typeface.DEFAULT)
                .fontSize(Converter.ConvertDpToPx(this, 15))
                .bold()
                .width(Converter.ConvertDpToPx(this, 75))
                .height(Converter.ConvertDpToPx(this, 35))
                .endConfig();

        // The right-hand drawable starts as the edit button. Its bounds width is what the touch
        // handler uses to decide whether a tap hit it.
        editAccountPassword.setCompoundDrawablesWithIntrinsicBounds(
                passwordIcon,
                null,
                shapeBuilder.buildRoundRect(getResources().getString(R.string.edit), Color.RED, 10),
                null);

        editAccountPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Only the finger-up of a gesture is handled. A tap counts as a button press when
                // its raw X lies within the right drawable's width of the field's right edge. The
                // listener returns false, so the EditText still handles the touch itself.
                if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the right-hand "edit"/"save" button drawable
                    if (event.getRawX() >= (editAccountPassword.getRight()
                            - editAccountPassword.getCompoundDrawables()[2].getBounds().width())) {
                        // With text present, the placeholder is cleared and the user is asked for
                        // a new password. Any other text goes through the length checks.
                        if (editAccountPassword.getEditableText() != null
                                && TextUtil.isNotNullEmpty(editAccountPassword.getEditableText().toString())) {

                            if (editAccountPassword.getEditableText().toString().equals(passwordStars)) {
                                editAccountPassword.setText("");
                                tilAccountPassword.setError(getString(R.string.enter_new_password));
                            } else {
                                String password = editAccountPassword.getEditableText().toString();
                                // Accepted lengths run from 8 to 64 inclusive. For example, 7
                                // characters gives the too-short error, and 64 passes to the
                                // dialog.
                                if (password.length() < 8) {
                                    tilAccountPassword.setError(getString(R.string.login_password_less_than_8));
                                } else if (password.length() > 64) {
                                    tilAccountPassword.setError(getString(R.string.login_password_greater_than_64));
                                } else {
                                    // The dialog gets the new password. Its confirm returns
                                    // through onPositiveButtonClicked with the dialog's own input,
                                    // which changePassword sends as the existing password.
                                    tilAccountPassword.setError(null);
                                    // Change my account password
                                    CustomDialog.showPasswordAlertBox(
                                            ActivityMyAccount.this,
                                            AlertAction.CHANGE_PASSWORD,
                                            getResources().getString(R.string.change_password),
                                            "",
                                            getResources().getString(R.string.confirm),
                                            getResources().getString(R.string.cancel),
                                            editAccountPassword.getEditableText().toString());
                                }
                            }
                        } else {
                            // Pressing the button on an empty field only shows the prompt.
                            tilAccountPassword.setError(getString(R.string.enter_new_password));
                        }
                    } else if (!isPasswordFilled()) {
                        // Reached only when the field still holds the placeholder, since
                        // isPasswordFilled is false just in that case. A tap anywhere else on the
                        // text then clears it, as the button does.
                        editAccountPassword.setText("");
                        tilAccountPassword.setError(getString(R.string.enter_new_password));
                    }
                }

                return false;
            }
        });

        editAccountPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Emptying the field also removes any error shown on it.
                if (s == null || !TextUtil.isNotNullEmpty(s.toString())) {
                    tilAccountPassword.setError(null);
                } else if (s.toString().length() >= 8
                        && !editAccountPassword.getEditableText().toString().equals(passwordStars)) {
                    // After at least 8 characters that are not the placeholder, the right button
                    // is relabelled save. The placeholder written by a reload skips this branch,
                    // so the label is left as it was, and shortening the text below 8 does not
                    // change it back.
                    tilAccountPassword.setError(null);
                    editAccountPassword.setCompoundDrawablesWithIntrinsicBounds(
                            passwordIcon,
                            null,
                            shapeBuilder.buildRoundRect(getResources().getString(R.string.save), Color.RED, 10),
                            null);
                }
            }
        });

        //Disable copy, cut and paste on edit texts
        editAccountPassword.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // Returning false here stops the selection action mode from starting, so the menu
            // never appears.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        IconDrawable subActiveDrawable = new IconDrawable(this);
        subActiveDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        subActiveDrawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        subActiveDrawable.setTypeface(font);
        subActiveDrawable.setText("\uF058");
        subActiveDrawable.setTextColor(getResources().getColor(R.color.white));

        rbAccountProduct.setTextColor(getResources().getColor(R.color.white));
        float paddingLeftInDp = 20;
        // applyDimension scales by screen density and the cast drops any fraction. For example, 20
        // dp at density 2.0 gives 40 px.
        int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingLeftInDp,
                getResources().getDisplayMetrics());
        float paddingRightInDp = 0;
        int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingRightInDp,
                getResources().getDisplayMetrics());
        rbAccountProduct.setPadding(paddingLeft, 0,
                paddingRight, 0);
        // The icon drawable takes the place of the radio button's default check mark.
        rbAccountProduct.setButtonDrawable(subActiveDrawable);

        rbAccountProduct.setText(getResources().getString(R.string.active_subscription));

        btnAddMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshOnResume = true;
                // The calling source is sent as its enum ordinal, so reordering CallingSource
                // changes the number the subscription page receives.
                UserHelper.goToSubscriptionPage(ActivityMyAccount.this, accountId, email,
                        CallingSource.ActivityMYAccount.ordinal());
            }
        });
    }

    /**
     * True when the field is missing, empty or holds anything other than the placeholder. False
     * only when it shows the placeholder exactly.
     */
    private boolean isPasswordFilled() {
        return editAccountPassword.getEditableText() == null
                || !TextUtil.isNotNullEmpty(editAccountPassword.getEditableText().toString())
                || !editAccountPassword.getEditableText().toString().equals(passwordStars);
    }

    /**
     * Each call makes a new NetCom request. The callback hides the spinner and fills the login
     * field with the email, else the phone, else an empty string, then disables it. It resets the
     * password field to the placeholder and loads the subscription list. A null response shows a
     * network-error toast.
     */
    private void setUserAccountInfo() {

        // The isFinishing checks leave the spinner alone once the activity is closing.
        if (!isFinishing())
            progressBar.setVisibility(View.VISIBLE);

        NetCom netCom = new NetCom(this);
        netCom.getAccount(new NetComRunnable<ResAccount>(new TypeToken<ResAccount>() {
        }.getType()) {
            @Override
            public void run() {
                try {
                    if (!isFinishing())
                        progressBar.setVisibility(View.GONE);

                    if (responseData != null) {

                        // accountId is overwritten on every successful load, even when the
                        // response holds no account id.
                        accountId = responseData.getAccountId();

                        if (TextUtil.isNotNullEmpty(responseData.getEmail())) {
                            email = responseData.getEmail();
                            editAccountEmail.setText(email);
                        } else if (TextUtil.isNotNullEmpty(responseData.getPhone())) {
                            editAccountEmail.setText(responseData.getPhone());
                        } else {
                            editAccountEmail.setText("");
                        }
                        editAccountEmail.setEnabled(false);

                        editAccountPassword.setText(passwordStars);

                        // Subscriptions and licenses both go to the adapter. An account with no
                        // subscriptions is logged out and this screen is finished instead.
                        if (responseData.getSubscriptions() != null && responseData.getSubscriptions().size() > 0) {

                            activeSubscriptionsAdapter.setItems(responseData.getSubscriptions(), responseData.getLicenses());
                            activeSubscriptionsAdapter.notifyDataSetChanged();

                            // The product name is stored from the same response only when at least
                            // one subscription exists.
                            UserHelper.setProductName(ActivityMyAccount.this, responseData);
                        } else {
                            UserHelper.logoutAndFinish(ActivityMyAccount.this);
                        }

                    } else {
                        Toast.makeText(ActivityMyAccount.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                }
            }
        });
    }

    @Override
    public void onPositiveButtonClicked(AlertAction actionId, String userInput) {
        // Comparing ordinals gives the same result as comparing the enum constants. Actions other
        // than the password change are ignored in this overload.
        if (actionId != null && actionId.ordinal() == AlertAction.CHANGE_PASSWORD.ordinal()) {
            changePassword(userInput);
        }
    }

    @Override
    public void onPositiveButtonClicked(AlertAction actionId, String userInput, String transactionId) {
        // The overload with a transaction id reacts only to the cancellation action.
        if (actionId != null && actionId.ordinal() == AlertAction.CANCEL_SUBSCRIPTION.ordinal()) {
            cancelSubscription(userInput, transactionId);
        }
    }

    @Override
    public void onNegativeButtonClicked(AlertAction actionId) {

    }

    @Override
    public void onNeutralButtonClicked(AlertAction actionId) {
    }

    /**
     * The dialog input is sent as the password, with the transaction id passed beside the request.
     */
    private void cancelSubscription(String userInput, final String transactionId) {

        if (!isFinishing())
            progressBar.setVisibility(View.VISIBLE);

        ReqCancelSubscription reqCancelSubscription = new ReqCancelSubscription();
        reqCancelSubscription.setPassword(userInput);

        NetCom netCom = new NetCom(this);
        netCom.deleteCancelSubscription(new NetComRunnable<ResCancelSubscription>(new TypeToken<ResCancelSubscription>() {
        }.getType()) {
            @Override
            public void run() {
                try {
                    if (!isFinishing())
                        progressBar.setVisibility(View.GONE);

                    // Messages are checked in this order: info, then error message, then error
                    // type, else the generic network error. Only a non-empty info counts as
                    // success.
                    if (responseData != null) {
                        if (TextUtil.isNotNullEmpty(responseData.getInfo())) {
                            Toast.makeText(ActivityMyAccount.this, responseData.getInfo(), Toast.LENGTH_LONG).show();
                            // On success the account is fetched again. This refreshes the
                            // subscription list, or logs the user out if none are left.
                            setUserAccountInfo();
                        } else if (TextUtil.isNotNullEmpty(responseData.getErrorMessage())) {
                            Toast.makeText(ActivityMyAccount.this, responseData.getErrorMessage(), Toast.LENGTH_LONG).show();
                        } else if (TextUtil.isNotNullEmpty(responseData.getErrorType())) {
                            Toast.makeText(ActivityMyAccount.this, responseData.getErrorType(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ActivityMyAccount.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ActivityMyAccount.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                }
            }
        }, reqCancelSubscription, transactionId);
    }

    /**
     * The dialog input becomes the existing password. The field's current text is used as both the
     * new password and its repeat, so those two never differ in the request.
     */
    private void changePassword(String userInput) {

        if (!isFinishing())
            progressBar.setVisibility(View.VISIBLE);

        ReqChangePassword reqChangePassword = new ReqChangePassword();
        reqChangePassword.setExistingPassword(userInput);
        // The field is read now, when the request is built, so text typed after the dialog opened
        // but before confirm is what gets sent.
        reqChangePassword.setNewPassword(editAccountPassword.getEditableText().toString());
        reqChangePassword.setNewPasswordRepeat(editAccountPassword.getEditableText().toString());

        NetCom netCom = new NetCom(this);
        netCom.postChangePassword(new NetComRunnable<ResChangePassword>(new TypeToken<ResChangePassword>() {
        }.getType()) {
            @Override
            public void run() {
                try {
                    if (!isFinishing())
                        progressBar.setVisibility(View.GONE);

                    if (responseData != null) {
                        // A non-empty message is treated as success and closes the screen. The
                        // error branches keep it open so the user can try again.
                        if (TextUtil.isNotNullEmpty(responseData.getMessage())) {
                            Toast.makeText(ActivityMyAccount.this, responseData.getMessage(), Toast.LENGTH_LONG).show();
                            // finish is called after the toast is shown; the toast stays visible
                            // after the activity closes.
                            finish();
                        } else if (TextUtil.isNotNullEmpty(responseData.getErrorMessage())) {
                            Toast.makeText(ActivityMyAccount.this, responseData.getErrorMessage(), Toast.LENGTH_LONG).show();
                        } else if (TextUtil.isNotNullEmpty(responseData.getErrorType())) {
                            Toast.makeText(ActivityMyAccount.this, responseData.getErrorType(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ActivityMyAccount.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ActivityMyAccount.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                }
            }
        }, reqChangePassword);
    }
}
