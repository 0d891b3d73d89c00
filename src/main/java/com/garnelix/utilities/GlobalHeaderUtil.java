package com.garnelix.utilities;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.garnelix.R;

/**
 * The header every account screen includes (layout global_header): its left text is an icon in
 * the given typeface that acts as the screen's back.
 */
public class GlobalHeaderUtil {

    public static void setGlobalHeaderLeftText(Activity activity, String text, Typeface typeface, View.OnClickListener listener) {
        TextView left = activity.findViewById(R.id.global_header_left);
        // Screens without the header layout are left unchanged.
        if (left != null) {
            left.setTypeface(typeface);
            left.setText(text);
            left.setOnClickListener(listener);
        }
    }

    /**
     * Does what the screen's back does; with an account id and email it returns to the
     * subscription screen for that account, as the voucher screen's back does.
     */
    public class SetOnClickGlobalHeaderView implements View.OnClickListener {
        private final Activity activity;
        private final String accountId;
        private final String email;
        /**
         * Set by the constructor used: true only for the one taking an account id and email, even
         * if those are null.
         */
        private final boolean toSubscription;

        public SetOnClickGlobalHeaderView(Activity activity) {
            this.activity = activity;
            this.accountId = null;
            this.email = null;
            this.toSubscription = false;
        }

        public SetOnClickGlobalHeaderView(Activity activity, String accountId, String email) {
            this.activity = activity;
            this.accountId = accountId;
            this.email = email;
            this.toSubscription = true;
        }

        @Override
        public void onClick(View v) {
            if (toSubscription) {
                Utils.onActivityVoucherBackPressed(activity, accountId, email);
            } else {
                activity.onBackPressed();
            }
        }
    }
}
