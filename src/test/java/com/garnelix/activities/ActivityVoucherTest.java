/*
 * Robolectric tests of voucher redemption and of going back from the subscription and voucher
 * screens. Every test logs in with an account that has no subscription, which leads to the
 * subscription screen, and voucherScreen goes on from there to ActivityVoucher. An Events
 * subscriber registered on the default EventBus for each test records every EventNewSubscription,
 * so tests can check whether a redemption announced a new subscription.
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

import com.garnelix.R;
import com.garnelix.TestSupport;
import com.garnelix.constants.events.EventNewSubscription;
import com.garnelix.utilities.PreferencesUtility;
import com.google.android.material.textfield.TextInputLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityVoucherTest {
    private static final String USER = "cy@example.com";
    private BackendServer server;
    /**
     * A new instance per test, registered in setUp and unregistered in tearDown, so posts in one
     * test never reach another test's list.
     */
    private final Events events = new Events();

    /**
     * EventBus calls onNewSubscription on the posting thread by default, so the list is already
     * filled when the test asserts.
     */
    public static class Events {
        final List<EventNewSubscription> posted = new ArrayList<>();

        @Subscribe
        public void onNewSubscription(EventNewSubscription event) {
            posted.add(event);
        }
    }

    @Before
    public void setUp() {
        server = TestSupport.server();
        server.addAccount(USER, null, "password1");
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // Without unregistering, the default bus would keep every finished test's subscriber and
        // keep delivering to it.
        EventBus.getDefault().unregister(events);
    }

    /** Logging in without a subscription leads to the subscription screen. */
    private ActivitySubscription subscriptionScreen() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.edit_login_email, USER);
        type(login, R.id.edit_login_password, "password1");
        click(login, R.id.btn_login);
        return next(login, ActivitySubscription.class);
    }

    private ActivityVoucher voucherScreen() {
        ActivitySubscription subscription = subscriptionScreen();
        click(subscription, R.id.btn_subscription_voucher);
        // The subscription screen finishes as the voucher screen opens.
        assertTrue(subscription.isFinishing());
        return next(subscription, ActivityVoucher.class);
    }

    @Test
    public void redeemedVoucherOpensHome() {
        server.addVoucher("CODE-1", "Premium");
        ActivityVoucher voucher = voucherScreen();
        // The spaces around the code are still accepted, as the later assertions on the server
        // show.
        type(voucher, R.id.edit_voucher_number, " CODE-1 ");
        click(voucher, R.id.btn_voucher_done);
        assertEquals(MainActivity.class.getName(), opened(voucher));
        assertTrue(voucher.isFinishing());
        // One event is posted and the server then lists Premium as the account's only product.
        assertEquals(1, events.posted.size());
        assertEquals(Collections.singletonList("Premium"), server.subscriptionProducts(USER));
    }

    @Test
    public void emptyAndUnknownCodesStayOnVoucherScreen() {
        ActivityVoucher voucher = voucherScreen();
        // Submitting an empty field sets the "voucher missing" error on the input layout.
        click(voucher, R.id.btn_voucher_done);
        TextInputLayout field = voucher.findViewById(R.id.til_voucher);
        assertEquals(voucher.getString(R.string.voucher_missing), field.getError());

        type(voucher, R.id.edit_voucher_number, "NOPE");
        click(voucher, R.id.btn_voucher_done);
        // The unknown-code answer comes back from the server, so the test waits for a toast before
        // reading it.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Voucher not found", ShadowToast.getTextOfLatestToast());
        // The earlier "missing" error is cleared, nothing is started and no event is posted.
        assertNull(field.getError());
        assertNull(shadowOf(voucher).getNextStartedActivity());
        assertTrue(events.posted.isEmpty());
    }

    @Test
    public void backFromVoucherReturnsToSubscriptionScreen() {
        ActivityVoucher voucher = voucherScreen();
        // The header's left button returns to the subscription screen, which gets the user's
        // address back as the "Email" extra.
        click(voucher, R.id.global_header_left);
        ActivitySubscription subscription = next(voucher, ActivitySubscription.class);
        assertTrue(voucher.isFinishing());
        assertEquals(USER, subscription.getIntent().getStringExtra("Email"));
    }

    @Test
    public void backFromSubscriptionScreenLogsOut() {
        ActivitySubscription subscription = subscriptionScreen();
        // Back on the subscription screen logs out: the server session is ended and the stored
        // cookie becomes an empty string.
        subscription.onBackPressed();
        assertEquals(ActivityLogin.class.getName(), opened(subscription));
        assertTrue(server.sessionIds(USER).isEmpty());
        assertEquals("", PreferencesUtility.getCookie(subscription));
    }
}
