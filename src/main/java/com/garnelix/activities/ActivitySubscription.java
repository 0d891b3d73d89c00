package com.garnelix.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garnelix.R;
import com.garnelix.constants.Defines;
import com.garnelix.constants.enums.CallingSource;
import com.garnelix.utilities.GlobalHeaderUtil;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.UserHelper;
import com.garnelix.views.ButtonBrownBold;

/**
 * Lists the ways to subscribe the account in the "AccountId" and "Email" extras. Only the voucher
 * is offered: in-app billing is not part of this app.
 */
public class ActivitySubscription extends BaseActivity {
    private String accountId;
    private String email;
    /**
     * A CallingSource ordinal. Both the extra and the check in onBackPressed use ordinal(), so
     * they stay in step only while the enum order holds.
     */
    private int callingSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        accountId = getIntent().getStringExtra(Defines.KEY_ACCOUNT_ID);
        email = getIntent().getStringExtra(Defines.KEY_EMAIL);
        // A missing extra reads as Unknown. Back then treats the screen like any source other than
        // My Account and logs out.
        callingSource = getIntent().getIntExtra(Defines.KEY_CALLING_SOURCE, CallingSource.Unknown.ordinal());

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf");
        GlobalHeaderUtil.setGlobalHeaderLeftText(this, "\uF060", tf,
                new GlobalHeaderUtil().new SetOnClickGlobalHeaderView(this));

        ((TextView) findViewById(R.id.txt_subscription_email)).setText(TextUtil.checkNullEmpty(email));

        ButtonBrownBold btnVoucher = findViewById(R.id.btn_subscription_voucher);
        btnVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivitySubscription.this, ActivityVoucher.class);
                // The same account id and email are passed on, so the voucher screen can act for
                // this account and later return to it.
                intent.putExtra(Defines.KEY_ACCOUNT_ID, accountId);
                intent.putExtra(Defines.KEY_EMAIL, email);
                startActivity(intent);
                // The voucher screen's back opens this screen again for the same account.
                finish();
            }
        });
    }

    /**
     * From My Account back returns there; otherwise the account has no subscription yet, so
     * leaving this screen logs out and opens login.
     */
    @Override
    public void onBackPressed() {
        // Only a My Account caller gets a plain finish; every other source, Unknown included, logs
        // out.
        if (callingSource == CallingSource.ActivityMYAccount.ordinal()) {
            finish();
        } else {
            UserHelper.logoutAndFinish(this);
        }
    }
}
