/*
 * Robolectric tests of the My Account screen against a stubbed backend. Each screen test goes
 * through myAccount, which seeds an account with one subscription and a session cookie, builds
 * ActivityMyAccount and waits until the email field is filled. The tests then check the shown
 * contact and subscription rows, the current-password dialog used to change the password, and the
 * way to the subscription screen and back. One test binds ActiveSubscriptionsAdapter directly
 * under a shifted default time zone to check how it prints dates.
 */
package com.garnelix.activities;

import static com.garnelix.activities.Screens.click;
import static com.garnelix.activities.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.garnelix.R;
import com.garnelix.TestSupport;
import com.garnelix.adapters.ActiveSubscriptionsAdapter;
import com.garnelix.models.responses.Subscriptions;
import com.garnelix.utilities.PreferencesUtility;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityMyAccountTest {
    /**
     * Used both as the login and as the text the email field must show.
     */
    private static final String USER = "dee@example.com";
    private BackendServer server;

    @Before
    public void setUp() {
        // Taken before every test so the helpers and assertions below talk to the same server.
        server = TestSupport.server();
    }

    /** My Account of a logged-in user with one subscription, once the account has loaded. */
    private ActivityMyAccount myAccount(String email, String phone) {
        server.addAccount(email, phone, "password1");
        // The subscription and the session are keyed by the email, or by the phone when the email
        // is null, which is how showsPhoneWithoutEmail builds an account with only a phone.
        server.grantSubscription(email != null ? email : phone, "Premium");
        PreferencesUtility.setCookie(RuntimeEnvironment.getApplication(), server.openSession(email != null ? email : phone));
        // setup() runs the full create/start/resume cycle, but the account data arrives
        // afterwards, so the wait on the email field keeps callers from reading an empty screen.
        ActivityMyAccount account = Robolectric.buildActivity(ActivityMyAccount.class).setup().get();
        TestSupport.waitUntil(() -> ((TextView) account.findViewById(R.id.edit_account_email)).length() > 0);
        return account;
    }

    /** Taps the button drawn at the right end of the password field and returns the dialog it opens. */
    private AlertDialog tapPasswordButton(EditText field) {
        // Only an ACTION_UP is sent, at one pixel in from the field's right edge and one pixel
        // down, where the button is drawn.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
        // The cast assumes the latest dialog is the password AlertDialog opened by this tap.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm(AlertDialog dialog, String currentPassword, String reply) {
        ((EditText) dialog.findViewById(R.id.edit_dialog_password)).setText(currentPassword);
        // The positive button submits the typed current password, and the wait only ends once the
        // latest toast equals reply exactly, so a different server answer keeps the test waiting.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> reply.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsEmailAndSubscriptions() {
        ActivityMyAccount account = myAccount(USER, "+15550001111");
        assertEquals(USER, ((TextView) account.findViewById(R.id.edit_account_email)).getText().toString());
        RecyclerView list = account.findViewById(R.id.rv_subtitle_list);
        // The subscription list fills after the email field, so the test waits for its single row
        // before reading it.
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Premium", ((TextView) list.getChildAt(0).findViewById(R.id.txt_account_description)).getText().toString());
    }

    @Test
    public void subscriptionRowShowsEachItemsUtcDays() {
        // The default zone is saved here and restored in finally so later tests keep their own
        // zone.
        TimeZone zone = TimeZone.getDefault();
        // This zone is UTC+14, so an instant at 23:30 UTC already falls on the next calendar day
        // locally; the expected texts below keep the UTC day, which shows the adapter formats
        // dates in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            Gson gson = new Gson();
            ActiveSubscriptionsAdapter adapter = new ActiveSubscriptionsAdapter(RuntimeEnvironment.getApplication());
            // The first item has a product name and licenseId but no dates, the second only dates;
            // the second argument is a mutable list holding the first item's licenseId.
            adapter.setItems(Arrays.asList(gson.fromJson("{productName:'Pass',licenseId:'l1'}", Subscriptions.class),
                    gson.fromJson("{startDate:'2026-03-05T23:30:00.000Z',endDate:'2026-04-05T23:30:00.000Z'}", Subscriptions.class)),
                    new ArrayList<>(Collections.singletonList("l1")));
            RecyclerView.ViewHolder row = TestSupport.bindInTurn(adapter, 0, 0);
            TextView from = row.itemView.findViewById(R.id.txt_account_from);
            TextView to = row.itemView.findViewById(R.id.txt_account_to);
            // An item without dates hides both date views.
            assertEquals(View.GONE, from.getVisibility());
            assertEquals(View.GONE, to.getVisibility());

            // Rebinding the same holder with the dated item must turn both views visible again, so
            // visibility is set on every bind and not only hidden once.
            adapter.onBindViewHolder(row, 1);
            assertEquals(View.VISIBLE, from.getVisibility());
            assertEquals(View.VISIBLE, to.getVisibility());
            assertEquals("From Mar 05, 2026", from.getText().toString());
            assertEquals("To Apr 05, 2026", to.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void showsPhoneWithoutEmail() {
        ActivityMyAccount account = myAccount(null, "+15550001111");
        assertEquals("+15550001111", ((TextView) account.findViewById(R.id.edit_account_email)).getText().toString());
    }

    @Test
    public void changePasswordAsksCurrentPassword() {
        ActivityMyAccount account = myAccount(USER, null);
        EditText field = account.findViewById(R.id.edit_account_password);
        field.setText("newpassword1");

        // The field keeps "newpassword1" for both tries: a wrong current password leaves the
        // screen open, and only the right one finishes it and stores the new password on the
        // server.
        confirm(tapPasswordButton(field), "password9", "Existing password is incorrect");
        assertFalse(account.isFinishing());
        confirm(tapPasswordButton(field), "password1", "Password changed");
        assertTrue(account.isFinishing());
        assertTrue(server.passwordMatches(USER, "newpassword1"));
    }

    @Test
    public void addMoreOpensSubscriptionScreenAndBackReturns() {
        ActivityMyAccount account = myAccount(USER, null);
        // The subscription screen opens over My Account without finishing it, and going back
        // leaves the single session open.
        click(account, R.id.btn_add_more);
        ActivitySubscription subscription = next(account, ActivitySubscription.class);
        assertFalse(account.isFinishing());
        subscription.onBackPressed();
        assertTrue(subscription.isFinishing());
        assertEquals(1, server.sessionIds(USER).size());
    }
}
