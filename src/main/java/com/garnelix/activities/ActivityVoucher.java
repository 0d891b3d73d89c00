/*
 * Redeems a voucher code for the account named in the intent extras, then reloads the account to
 * decide where to go next. The done button checks that the code is not blank and sends a
 * ReqVoucher through NetCom. The reply is read as a plain string, and only the success text
 * (ignoring case) posts EventNewSubscription and calls setUserAccountInfo. That step opens the
 * home screen or the subscription page and then finishes this screen. accountId and email are
 * passed on to both back handlers so leaving keeps the same account.
 */
package com.garnelix.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.garnelix.R;
import com.garnelix.constants.Defines;
import com.garnelix.constants.events.EventNewSubscription;
import com.garnelix.constants.enums.CallingSource;
import com.garnelix.models.requests.ReqVoucher;
import com.garnelix.models.responses.ResAccount;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.GlobalHeaderUtil;
import com.garnelix.utilities.UserHelper;
import com.garnelix.utilities.Utils;
import com.garnelix.views.IconDrawable;

import org.greenrobot.eventbus.EventBus;

public class ActivityVoucher extends BaseActivity {
    TextInputLayout tilVoucher;
    private ProgressBar progressBar;
    /**
     * Read from the intent in initialize and passed unchanged to the header's back handler and to
     * onBackPressed.
     */
    private String accountId;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        initialize();
    }

    private void initialize() {
        progressBar = findViewById(R.id.progressbar);
        tilVoucher = findViewById(R.id.til_voucher);

        accountId = getIntent().getStringExtra(Defines.KEY_ACCOUNT_ID);
        email = getIntent().getStringExtra(Defines.KEY_EMAIL);
        // A missing or empty account id closes the screen.
        if (accountId == null || accountId.isEmpty()) {
            finish();
        }

        // setting up header text
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf");
        // The header click handler gets the same accountId and email as onBackPressed, so both
        // ways of leaving behave alike.
        GlobalHeaderUtil.setGlobalHeaderLeftText(
                this,
                "\uF060",
                tf,
                new GlobalHeaderUtil().new SetOnClickGlobalHeaderView(this, accountId, email));

        // text field drawable
        IconDrawable iconEmail = new IconDrawable(this);
        // Draws the field icon the same way as the signup screen: a 20dip centered white glyph
        // from the solid icon font set as the left drawable.
        iconEmail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        iconEmail.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        iconEmail.setTypeface(tf);
        iconEmail.setText("\uf058");
        iconEmail.setTextColor(getResources().getColor(R.color.white));
        ((EditText) findViewById(R.id.edit_voucher_number)).setCompoundDrawablesWithIntrinsicBounds(iconEmail, null, null, null);

        findViewById(R.id.btn_voucher_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInputValid()) {
                    ReqVoucher reqObj = new ReqVoucher();
                    // The code is trimmed, matching the blank check in isInputValid.
                    reqObj.setVoucherName(((EditText) findViewById(R.id.edit_voucher_number)).getText().toString().trim());

                    if (!isFinishing()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    NetCom nCom = new NetCom(ActivityVoucher.this);
                    // The reply is parsed as a String, so the handler compares message text
                    // instead of reading fields.
                    NetComRunnable<String> netRun = new NetComRunnable<String>(
                            new TypeToken<String>() {
                            }.getType()) {
                        @Override
                        public void run() {
                            if (responseData != null) {
                                // Success is the one exact phrase, compared ignoring case; any
                                // other text is treated as the server's error and shown as-is. The
                                // event is posted before the account reload so subscribers learn
                                // of the new subscription first.
                                if(responseData.equalsIgnoreCase("Voucher applied successfully")){
                                    EventBus.getDefault().post(new EventNewSubscription());
                                    setUserAccountInfo();
                                }else {
                                    Toast.makeText(ActivityVoucher.this, responseData, Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(ActivityVoucher.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                            }
                            // The progress bar is hidden on every path, after the message handling
                            // above.
                            if (!isFinishing()) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    };
                    nCom.getVoucher(netRun, reqObj);
                }
            }
        });
    }

    /**
     * Opens the home screen for a result with Defines.OPEN_NEXT_ACTIVITY.
     */
    private void goToHomePage() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivityForResult(intent, Defines.OPEN_NEXT_ACTIVITY);
    }

    /**
     * Reloads the account after a voucher is applied; at least one subscription saves the product
     * name and opens home, otherwise the subscription page opens for this account.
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
                            UserHelper.setProductName(ActivityVoucher.this, responseData);
                            goToHomePage();
                        } else {
                            UserHelper.goToSubscriptionPage(ActivityVoucher.this, responseData.getAccountId(), responseData.getEmail(), CallingSource.ActivityVoucher.ordinal());
                        }
                        // Finishes after either navigation so Back does not return to the voucher
                        // form; a null response keeps the screen open and shows network_error.
                        finish();
                    } else {
                        Toast.makeText(ActivityVoucher.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {

                }

            }
        };
        nCom.getAccount(netRun);
    }

    /**
     * Clears the previous error, then flags a blank code: a value of only spaces trims to empty
     * and fails.
     */
    private boolean isInputValid() {
        boolean isValid = true;
        try {
            tilVoucher.setError(null);
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.edit_voucher_number)).getText().toString().trim())) {
                tilVoucher.setError(getString(R.string.voucher_missing));
                isValid = false;
            }
        } catch (Exception ce) {

        }
        return isValid;
    }

    @Override
    public void onBackPressed() {
        // Passes accountId and email so the back handler can return to the right place for this
        // account.
        Utils.onActivityVoucherBackPressed(this, accountId, email);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
