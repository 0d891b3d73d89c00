package com.garnelix.activities;

import static com.garnelix.activities.Screens.click;
import static com.garnelix.activities.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.garnelix.R;
import com.garnelix.TestSupport;
import com.garnelix.utilities.PreferencesUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityMyAccountTest {
    private static final String USER = "dee@example.com";
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    /** My Account of a logged-in user with one subscription, once the account has loaded. */
    private ActivityMyAccount myAccount(String email, String phone) {
        server.addAccount(email, phone, "password1");
        server.grantSubscription(email != null ? email : phone, "Premium");
        PreferencesUtility.setCookie(RuntimeEnvironment.getApplication(), server.openSession(email != null ? email : phone));
        ActivityMyAccount account = Robolectric.buildActivity(ActivityMyAccount.class).setup().get();
        TestSupport.waitUntil(() -> ((TextView) account.findViewById(R.id.edit_account_email)).length() > 0);
        return account;
    }

    /** Taps the button drawn at the right end of the password field and returns the dialog it opens. */
    private AlertDialog tapPasswordButton(EditText field) {
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 1, 1, 0));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm(AlertDialog dialog, String currentPassword, String reply) {
        ((EditText) dialog.findViewById(R.id.edit_dialog_password)).setText(currentPassword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> reply.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsEmailAndSubscriptions() {
        ActivityMyAccount account = myAccount(USER, "+15550001111");
        assertEquals(USER, ((TextView) account.findViewById(R.id.edit_account_email)).getText().toString());
        RecyclerView list = account.findViewById(R.id.rv_subtitle_list);
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Premium", ((TextView) list.getChildAt(0).findViewById(R.id.txt_account_description)).getText().toString());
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

        confirm(tapPasswordButton(field), "password9", "Existing password is incorrect");
        assertFalse(account.isFinishing());
        confirm(tapPasswordButton(field), "password1", "Password changed");
        assertTrue(account.isFinishing());
        assertTrue(server.passwordMatches(USER, "newpassword1"));
    }

    @Test
    public void addMoreOpensSubscriptionScreenAndBackReturns() {
        ActivityMyAccount account = myAccount(USER, null);
        click(account, R.id.btn_add_more);
        ActivitySubscription subscription = next(account, ActivitySubscription.class);
        assertFalse(account.isFinishing());
        subscription.onBackPressed();
        assertTrue(subscription.isFinishing());
        assertEquals(1, server.sessionIds(USER).size());
    }
}
