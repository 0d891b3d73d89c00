/*
 * Calls NetCom as the screens do against the BackendServer from TestSupport and checks the server
 * rules they depend on: the session limit, failed login, logout, one-time vouchers, category
 * paging, the watched list and call cancellation. Each call gets a Reply runnable and waits until
 * run() marks it done, then reads the responseCode and responseData that NetComRunnable carries.
 * The cookie in PreferencesUtility decides which session a call uses, so setUp clears it, loggedIn
 * stores a fresh one, and some tests swap it between calls to check two sessions.
 */
package com.garnelix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.garnelix.TestSupport;
import com.garnelix.models.requests.ReqDeleteWatching;
import com.garnelix.models.requests.ReqLogin;
import com.garnelix.models.requests.ReqVoucher;
import com.garnelix.models.requests.ReqWatching;
import com.garnelix.models.responses.ResAccount;
import com.garnelix.models.responses.ResLogin;
import com.garnelix.models.responses.ResLogout;
import com.garnelix.models.responses.ResMenuItem;
import com.garnelix.models.responses.ResWatchByTitle;
import com.garnelix.models.responses.ResWatching;
import com.garnelix.models.responses.ResWatchingList;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.utilities.PreferencesUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.server.BackendServer;

/** The server rules the screens rest on, through NetCom as the screens call it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetComTest {

    private static final String EMAIL = "ana@example.com";
    private static final String PASSWORD = "secret-pass-1";

    private BackendServer server;
    private Context context;

    /** Records the reply the way a screen's runnable receives it. */
    private static class Reply<T> extends NetComRunnable<T> {
        /**
         * Set only by run(); a reply that never arrives leaves it false, which the cancellation
         * test checks.
         */
        boolean done;

        /**
         * Takes a Type rather than a Class so generic replies such as List<ResMovie> can be
         * described with a TypeToken.
         */
        Reply(Type type) {
            super(type);
        }

        @Override
        public void run() {
            done = true;
        }
    }

    private static <T> Reply<T> await(Reply<T> reply) {
        // Polls until run() has fired, then returns the same reply so callers can read from it in
        // one expression.
        TestSupport.waitUntil(() -> reply.done);
        return reply;
    }

    @Before
    public void setUp() {
        server = TestSupport.server();
        context = RuntimeEnvironment.getApplication();
        // The account has both an email and a phone number, and the session-limit test logs in
        // with the phone number as the user.
        server.addAccount(EMAIL, "+15550001111", PASSWORD);
        // Every test starts signed out; tests needing a session call loggedIn first.
        PreferencesUtility.setCookie(context, null);
    }

    private Reply<ResLogin> login(String user, String sessionId) {
        ReqLogin req = new ReqLogin();
        req.email = user;
        req.password = PASSWORD;
        // A null sessionId is a plain login; passing an open session id makes the server end that
        // session to make room, as the session-limit test shows.
        req.device = "Test Phone";
        req.sessionId = sessionId;
        Reply<ResLogin> reply = new Reply<>(ResLogin.class);
        new NetCom(context).postLogin(reply, req);
        return await(reply);
    }

    private void loggedIn() {
        Reply<ResLogin> reply = login(EMAIL, null);
        assertEquals(200, reply.responseCode);
        // Storing the cookie is what authenticates the test's later NetCom calls.
        PreferencesUtility.setCookie(context, reply.responseData.cookie);
    }

    private int accountStatus() {
        Reply<ResAccount> reply = new Reply<>(new TypeToken<ResAccount>() {
        }.getType());
        new NetCom(context).getAccount(reply);
        return await(reply).responseCode;
    }

    @Test
    public void sessionLimitAnswers403WithSessionsAndRetryWithChosenSessionEndsIt() {
        // With a limit of one, a second login is refused with 403, a non-empty type, no cookie and
        // the open sessions keyed by id. Retrying with that id replaces it: still one session, but
        // a new one.
        server.setSessionLimit(1);
        Reply<ResLogin> first = login("+15550001111", null);
        assertEquals(200, first.responseCode);
        assertTrue(first.responseData.type == null || first.responseData.type.isEmpty());
        String oldSession = server.sessionIds(EMAIL).get(0);

        Reply<ResLogin> second = login(EMAIL, null);
        assertEquals(403, second.responseCode);
        assertFalse(second.responseData.type.isEmpty());
        assertNull(second.responseData.cookie);
        assertEquals(1, second.responseData.sessions.size());
        assertTrue(second.responseData.sessions.containsKey(oldSession));

        Reply<ResLogin> retry = login(EMAIL, oldSession);
        assertEquals(200, retry.responseCode);
        assertNotNull(retry.responseData.cookie);
        assertEquals(1, server.sessionIds(EMAIL).size());
        assertFalse(server.sessionIds(EMAIL).contains(oldSession));

        // Swapping the stored cookie checks both sessions through the same account request: the
        // replaced one gets 401, the new one 200.
        PreferencesUtility.setCookie(context, first.responseData.cookie);
        assertEquals(401, accountStatus());
        PreferencesUtility.setCookie(context, retry.responseData.cookie);
        assertEquals(200, accountStatus());
    }

    @Test
    public void wrongPasswordGivesServerMessageWithoutCookie() {
        ReqLogin req = new ReqLogin();
        req.email = EMAIL;
        req.password = "wrong-password";
        Reply<ResLogin> reply = new Reply<>(ResLogin.class);
        new NetCom(context).postLogin(reply, req);
        await(reply);
        // A wrong password gives a non-200 code with the server's error message, but no type, no
        // cookie and no session opened.
        assertNotEquals(200, reply.responseCode);
        assertTrue(reply.responseData.type == null || reply.responseData.type.isEmpty());
        assertNull(reply.responseData.cookie);
        assertFalse(reply.responseData.errorMessage.isEmpty());
        assertTrue(server.sessionIds(EMAIL).isEmpty());
    }

    @Test
    public void logoutEndsTheSessionSoTheCookieGets401() {
        // The cookie was cleared in setUp, so this first call is unauthenticated and must get 401.
        assertEquals(401, accountStatus());
        loggedIn();
        assertEquals(200, accountStatus());

        Reply<ResLogout> logout = new Reply<>(new TypeToken<ResLogout>() {
        }.getType());
        new NetCom(context).getLogout(logout);
        assertEquals(200, await(logout).responseCode);

        assertEquals(401, accountStatus());
    }

    @Test
    public void voucherIsRedeemedOnceOnly() {
        server.addVoucher("GIFT-2024", "Premium");
        loggedIn();
        ReqVoucher req = new ReqVoucher();
        req.setVoucherName("GIFT-2024");

        // The voucher reply body is read as a plain string and compared to the success message.
        Reply<String> first = new Reply<>(new TypeToken<String>() {
        }.getType());
        new NetCom(context).getVoucher(first, req);
        assertEquals("Voucher applied successfully", await(first).responseData);

        Reply<ResAccount> account = new Reply<>(ResAccount.class);
        new NetCom(context).getAccount(account);
        assertEquals(1, await(account).responseData.getSubscriptions().size());
        assertEquals("VOUCHER", account.responseData.getSubscriptions().get(0).getPaymentMethodName());

        // Redeeming again still returns a body, but not the success message, and the account keeps
        // one subscription product.
        Reply<String> again = new Reply<>(String.class);
        new NetCom(context).getVoucher(again, req);
        await(again);
        assertNotNull(again.responseData);
        assertFalse(again.responseData.equalsIgnoreCase("Voucher applied successfully"));
        assertEquals(1, server.subscriptionProducts(EMAIL).size());
    }

    @Test
    public void categoryPagesCoverTheCategoryOnceThenAnEmptyPage() {
        loggedIn();
        Reply<List<ResMenuItem>> menu = new Reply<>(new TypeToken<List<ResMenuItem>>() {
        }.getType());
        new NetCom(context).getMenuItems(menu);
        String category = await(menu).responseData.get(0).categoryId;

        // Pages of two are requested, with the offset advanced by the count received, until the
        // first empty page. A repeated id makes the set's add return false and fails the test.
        // With five items, pages at offsets 0, 2 and 4 hold 2, 2 and 1, then offset 5 is empty.
        // More than two ids shows paging crossed a page boundary.
        Set<String> ids = new HashSet<>();
        int offset = 0;
        while (true) {
            Reply<List<ResMovie>> page = new Reply<>(new TypeToken<List<ResMovie>>() {
            }.getType());
            new NetCom(context).getMoviesForCategory(page, category, 2, offset);
            assertEquals(200, await(page).responseCode);
            if (page.responseData.isEmpty()) break;
            assertTrue(page.responseData.size() <= 2);
            for (ResMovie movie : page.responseData) assertTrue(ids.add(movie.id));
            offset += page.responseData.size();
        }
        assertTrue(ids.size() > 2);
    }

    @Test
    public void watchedEntryIsAddedUpdatedAndDeleted() {
        loggedIn();
        String contentId = firstContentId();

        ReqWatching add = new ReqWatching();
        add.contentId = contentId;
        add.title = "Some Title";
        add.language = "en";
        add.currentPlayTime = "00:01:10";
        Reply<ResWatching> added = new Reply<>(ResWatching.class);
        new NetCom(context).postCurrentlyWatching(added, add);
        // The server's id for the entry, used by the lookup, update and delete that follow.
        String watchId = await(added).responseData.contentWatchId;
        assertNotNull(watchId);

        Reply<ResWatchByTitle> byTitle = new Reply<>(new TypeToken<ResWatchByTitle>() {
        }.getType());
        new NetCom(context).getCurrentlyWatchingByTitle(byTitle, "Some Title");
        assertEquals(watchId, await(byTitle).responseData.watched.contentWatchId);

        // The update names the entry by its watch id; the checks expect its time changed in place
        // with no second entry added.
        ReqWatching update = new ReqWatching();
        update.contentWatchId = watchId;
        update.contentId = contentId;
        update.title = "Some Title";
        update.currentPlayTime = "00:05:00";
        Reply<ResWatching> updated = new Reply<>(ResWatching.class);
        new NetCom(context).putCurrentlyWatching(updated, update);
        assertEquals(200, await(updated).responseCode);
        assertEquals("00:05:00", server.watchedPlayTime(EMAIL, contentId));
        assertEquals(1, server.watchedContentIds(EMAIL).size());

        ReqDeleteWatching delete = new ReqDeleteWatching();
        ArrayList<String> watchIds = new ArrayList<>();
        watchIds.add(watchId);
        delete.setContentWatchId(watchIds);
        Reply<String> deleted = new Reply<>(String.class);
        new NetCom(context).deleteCurrentlyWatching(deleted, delete);
        assertNotNull(await(deleted).responseData);

        Reply<ResWatchingList> list = new Reply<>(new TypeToken<ResWatchingList>() {
        }.getType());
        new NetCom(context).getCurrentlyWatching(list);
        await(list);
        assertEquals(200, list.responseCode);
        // Either a null or an empty watched list counts as empty after the delete.
        assertTrue(list.responseData.watched == null || list.responseData.watched.isEmpty());
    }

    @Test
    public void watchedListPagesByLastEvaluatedKey() {
        loggedIn();
        String contentId = firstContentId();
        // Twenty-five entries share one content id but differ in title, and the test expects 25
        // distinct watch ids back.
        for (int i = 0; i < 25; i++) {
            ReqWatching add = new ReqWatching();
            add.contentId = contentId;
            add.title = "Title " + i;
            add.currentPlayTime = "00:00:10";
            Reply<ResWatching> added = new Reply<>(ResWatching.class);
            new NetCom(context).postCurrentlyWatching(added, add);
            assertEquals(200, await(added).responseCode);
        }
        List<String> seen = new ArrayList<>();
        // Paging starts with an empty key and follows getLastEvaluatedKey until it is null.
        String key = "";
        while (key != null) {
            Reply<ResWatchingList> page = new Reply<>(new TypeToken<ResWatchingList>() {
            }.getType());
            new NetCom(context).getCurrentlyWatchingByKey(page, key);
            for (ResWatching watching : await(page).responseData.watched) seen.add(watching.contentWatchId);
            key = page.responseData.getLastEvaluatedKey();
        }
        // The list and the set both holding 25 shows every entry came back exactly once: none
        // missing and none repeated across pages.
        assertEquals(25, new HashSet<>(seen).size());
        assertEquals(25, seen.size());
    }

    @Test
    public void cancelAllCallsDropsRepliesOfCallsAlreadyStarted() {
        loggedIn();
        // The account call is started, then cancelAllCalls runs on a different NetCom instance.
        // The later reply arriving shows calls still work afterwards, while dropped.done staying
        // false shows the earlier reply was never delivered.
        Reply<ResAccount> dropped = new Reply<>(ResAccount.class);
        new NetCom(context).getAccount(dropped);
        new NetCom(context).cancelAllCalls();
        Reply<ResAccount> later = new Reply<>(ResAccount.class);
        new NetCom(context).getAccount(later);
        await(later);
        assertFalse(dropped.done);
    }

    /**
     * Takes the first category from the menu and the first item of a one-item page at offset 0,
     * giving the watched-list tests a content id the server knows.
     */
    private String firstContentId() {
        Reply<List<ResMenuItem>> menu = new Reply<>(new TypeToken<List<ResMenuItem>>() {
        }.getType());
        new NetCom(context).getMenuItems(menu);
        Reply<List<ResMovie>> page = new Reply<>(new TypeToken<List<ResMovie>>() {
        }.getType());
        new NetCom(context).getMoviesForCategory(page, await(menu).responseData.get(0).categoryId, 1, 0);
        return await(page).responseData.get(0).id;
    }
}
