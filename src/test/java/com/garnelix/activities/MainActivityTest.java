/*
 * Robolectric tests of MainActivity as reached from the login screen when a session cookie is
 * stored, on a 360×640 dp screen. setUp seeds an account with a subscription, a cookie and a
 * subscription count of one, and launch drives login and then main step by step so fragment
 * lifecycle callbacks can be attached early. Helpers read private fields of the shown fragment and
 * adapters through ReflectionHelpers, search the view tree by ID and text, click side-menu rows by
 * name and read the recently watched copy held in Storage. Tests cover home rows and the recently
 * watched row, thumbnail binding, category paging, the side menu, the live schedule, logout, an
 * expired session and deep links.
 */
package com.garnelix.activities;

import static com.garnelix.TestSupport.bindInTurn;
import static com.garnelix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garnelix.R;
import com.garnelix.TestSupport;
import com.garnelix.adapters.HomeListThumbnailAdapter;
import com.garnelix.adapters.ScheduleAdapter;
import com.garnelix.adapters.SideMenuAdapter;
import com.garnelix.adapters.VerticalListThumbnailAdapter;
import com.garnelix.constants.Defines;
import com.garnelix.fragments.VerticalListingFragment;
import com.garnelix.models.CategoryBase;
import com.garnelix.models.ItemBase;
import com.garnelix.models.LightCategory;
import com.garnelix.models.responses.ResLightContent;
import com.garnelix.models.responses.ResMenuItem;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.models.responses.schedule.ChannelDetails;
import com.garnelix.network.Storage;
import com.garnelix.network.StorageRunnable;
import com.garnelix.utilities.PreferencesUtility;
import com.garnelix.utilities.UserHelper;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.BackendServer;

/** The main screen as the launcher reaches it: login (cookie kept) opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {
    private static final String USER = "main@test.com";
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() {
        server = TestSupport.server();
        context = RuntimeEnvironment.getApplication();
        server.addAccount(USER, null, "secret12");
        server.grantSubscription(USER, "Basic");
        PreferencesUtility.setCookie(context, server.openSession(USER));
        // One subscription is the default; severalSubscriptionsGetCarouselAndContentInOneCall
        // raises it to two.
        PreferencesUtility.setSubscriptionCount(context, 1);
    }

    @After
    public void tearDown() {
        // The flavour flag is static, so it is reset after every test and a link test leaves no
        // trace in the others.
        UserHelper.flavorEtisalat = false;
    }

    private MainActivity launch() {
        return launch(null);
    }

    /** Login, with a cookie kept, opens main; callbacks see its fragments from the start. */
    private MainActivity launch(FragmentManager.FragmentLifecycleCallbacks callbacks) {
        // With a cookie stored, the login screen starts MainActivity at once, and main is built
        // from that very intent.
        Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The lifecycle runs one step at a time instead of setup() so the callbacks can be
        // registered right after create() and before the later steps.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).create();
        if (callbacks != null) controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(callbacks, false);
        return controller.start().postCreate(null).resume().visible().get();
    }

    private static List<LightCategory> homeRows(MainActivity main) {
        // categoryArray holds the home rows of the fragment shown in main_container.
        return ReflectionHelpers.getField(shown(main), "categoryArray");
    }

    private static List<String> rowIds(MainActivity main, String tag) {
        return rowIds(shown(main), tag);
    }

    private static List<String> rowIds(Fragment home, String tag) {
        List<String> ids = new ArrayList<>();
        // IDs from every row with the given tag are joined in row order; a missing tag gives an
        // empty list.
        for (LightCategory row : ReflectionHelpers.<List<LightCategory>>getField(home, "categoryArray")) {
            if (tag.equals(row.getTag())) for (ResLightContent c : row.getMovies()) ids.add(c.contentId);
        }
        return ids;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static List<ItemBase> listItems(MainActivity main) {
        Fragment f = shown(main);
        // Before the listing fragment is shown, or while its view is not yet created, an empty
        // list is returned, so waits can poll across screen changes.
        if (!(f instanceof VerticalListingFragment) || f.getView() == null) return Collections.emptyList();
        List<ItemBase> items = ReflectionHelpers.getField(f, "items");
        return items == null ? Collections.<ItemBase>emptyList() : items;
    }

    private static View find(View root, int id, String text) {
        // Depth-first search returning the first view with the ID and, when text is given, that
        // exact text; with text, a view matching the ID must be a TextView.
        if (root.getId() == id && (text == null || text.equals(((TextView) root).getText().toString()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void clickMenu(MainActivity main, String row) {
        RecyclerView menu = main.findViewById(R.id.side_menu_recyclerview);
        waitUntil(() -> {
            List<ResMenuItem> rows = ReflectionHelpers.getField(menu.getAdapter(), "items");
            // find only sees bound rows, so each poll scrolls to the row with that name and
            // succeeds once its text view has been bound.
            for (int i = 0; i < rows.size(); i++) if (row.equals(rows.get(i).categoryName)) menu.scrollToPosition(i);
            return find(menu, R.id.side_menu_row_text, row) != null;
        });
        ((View) find(menu, R.id.side_menu_row_text, row).getParent().getParent()).performClick();
    }

    private static List<ResLightContent> stored(Context context) {
        List<List<ResLightContent>> result = new ArrayList<>();
        // Storage answers through a callback, so the data, or an empty list for null, is collected
        // and the test waits for the first delivery.
        Storage.getRecentlyWatched(context, new StorageRunnable<List<ResLightContent>>() {
            @Override
            public void run() {
                result.add(data == null ? Collections.<ResLightContent>emptyList() : data);
            }
        });
        waitUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    private static List<ResLightContent> light(String contentId) {
        // A content entry with nothing but its ID, enough for the recently watched copy.
        ResLightContent content = new ResLightContent();
        content.contentId = contentId;
        return new ArrayList<>(Collections.singletonList(content));
    }

    @Test
    public void homeShowsCarouselTagRowsAndRecentlyWatchedLocalFirst() {
        // The server has m2 watched while the local copy holds m3, so the row first shows the
        // local entry and is then replaced by the server's.
        server.addWatched(USER, "m2", "00:10:00");
        Storage.saveRecentlyWatched(context, light("m3"));
        // Snapshot the watched row each time it changes: the local copy, then the server's list.
        List<List<String>> seen = new ArrayList<>();
        MainActivity main = launch(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment home, View view, Bundle state) {
                RecyclerView rv = view.findViewById(R.id.home_recyclerview);
                // An observer on the home list's adapter snapshots the recently watched IDs on
                // every range change, recording each state the row passes through.
                if (rv != null) rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeChanged(int positionStart, int itemCount) {
                        seen.add(rowIds(home, "RecentlyWatched"));
                    }
                });
            }
        });
        // The wait ends once the row holds the server's list and the "new" tag row has loaded.
        waitUntil(() -> rowIds(main, "RecentlyWatched").equals(Collections.singletonList("m2")) && !rowIds(main, "new").isEmpty());
        List<LightCategory> rows = homeRows(main);
        // Row 0 is the carousel, and the recently watched row follows it.
        assertEquals(CategoryBase.CategoryType.CAROUSEL, rows.get(0).getCategoryType());
        assertFalse(rows.get(0).getMovies().isEmpty());
        assertEquals("RecentlyWatched", rows.get(1).getTag());
        // The first change seen showed the local copy, before the server answered.
        assertEquals(Collections.singletonList("m3"), seen.get(0));
        // The local copy is then overwritten with the server's list.
        waitUntil(() -> stored(context).size() == 1 && "m2".equals(stored(context).get(0).contentId));
        waitUntil(() -> find(main.findViewById(R.id.home_recyclerview), R.id.item_pager_header, "New Releases") != null);
    }

    private static void assertShowsDefaultPoster(RecyclerView.ViewHolder row, int imageId) {
        assertEquals(R.drawable.poster_medium, shadowOf(((ImageView) row.itemView.findViewById(imageId)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.pb_placeholder).getVisibility());
    }

    @Test
    public void thumbnailRowsBindNullAndPosterlessItems() {
        MainActivity main = launch();
        Gson gson = new Gson();
        String poster = "{contentId:'m1',imageUrls:{posterMedium:'//127.0.0.1:1/m1.png'}}";
        List<ResLightContent> home = Arrays.asList(gson.fromJson(poster, ResLightContent.class), null, new ResLightContent());
        // Only the first item has a poster URL; rebinding the same holder with positions 0, 1, 0
        // and 2 ends on an item with no fields, which must show the default poster with the
        // loading spinner hidden, and the null item at position 1 must bind too.
        assertShowsDefaultPoster(bindInTurn(new HomeListThumbnailAdapter(main, home, 0), 0, 0, 1, 0, 2), R.id.item_image);

        List<ItemBase> list = Arrays.asList(gson.fromJson(poster, ResMovie.class), new ResMovie());
        // The vertical adapter is checked the same way, binding its ITEM view type at positions 0
        // and then 1.
        assertShowsDefaultPoster(bindInTurn(new VerticalListThumbnailAdapter(main, list, null), ItemBase.ItemType.ITEM.ordinal(), 0, 1), R.id.row_image);
    }

    @Test
    public void severalSubscriptionsGetCarouselAndContentInOneCall() {
        // With two subscriptions, home must still fill the carousel and the "new" row.
        PreferencesUtility.setSubscriptionCount(context, 2);
        MainActivity main = launch();
        waitUntil(() -> !homeRows(main).isEmpty() && !homeRows(main).get(0).getMovies().isEmpty() && !rowIds(main, "new").isEmpty());
        assertEquals(CategoryBase.CategoryType.CAROUSEL, homeRows(main).get(0).getCategoryType());
    }

    @Test
    public void headerOpensTagListAndThumbnailOpensDetails() {
        MainActivity main = launch();
        View home = main.findViewById(R.id.home_recyclerview);
        // The wait covers both the "New Releases" header and at least one thumbnail being bound.
        waitUntil(() -> find(home, R.id.item_pager_header, "New Releases") != null && find(home, R.id.item_image, null) != null);

        find(home, R.id.item_image, null).performClick();
        // A thumbnail starts DetailsActivity with a content ID.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertNotNull(details.getStringExtra(Defines.KEY_CONTENT_ID));

        // The row header opens a listing for that row's tag, "new".
        find(home, R.id.item_pager_header, "New Releases").performClick();
        waitUntil(() -> !listItems(main).isEmpty());
        assertEquals("new", ((VerticalListingFragment) shown(main)).tag);
    }

    @Test
    public void categoryListPagesOnScrollAndStopsAtTheEnd() {
        MainActivity main = launch();
        clickMenu(main, "Movies");
        // The first page of the Movies category holds at least nine items.
        waitUntil(() -> listItems(main).size() >= 9);
        RecyclerView rv = main.findViewById(R.id.verticallisting_recyclerview);
        waitUntil(() -> {
            // Scrolling down repeatedly loads further pages until the fragment reports that no
            // more items exist.
            rv.scrollBy(0, 2000);
            return !(Boolean) ReflectionHelpers.getField(shown(main), "moreItemsExist");
        });
        int total = listItems(main).size();
        assertTrue(total > 9);
        // Scrolling up and down again after the end must not start another fetch or change the
        // item count.
        rv.scrollBy(0, -4000);
        rv.scrollBy(0, 4000);
        assertFalse(ReflectionHelpers.<Boolean>getField(shown(main), "isFetchingItems"));
        assertEquals(total, listItems(main).size());
    }

    @Test
    public void seeMoreOpensRecentlyWatchedListThatRemovesAnEntry() {
        server.addWatched(USER, "m1", "00:05:00");
        server.addWatched(USER, "m4", "00:07:00");
        MainActivity main = launch();
        View home = main.findViewById(R.id.home_recyclerview);
        // The "see more" view exists before it is shown, so the wait also needs isShown().
        waitUntil(() -> find(home, R.id.item_pager_see_more, null) != null && find(home, R.id.item_pager_see_more, null).isShown());
        find(home, R.id.item_pager_see_more, null).performClick();
        waitUntil(() -> listItems(main).size() == 2
                && find(main.findViewById(R.id.verticallisting_recyclerview), R.id.img_delete_recent, null) != null);
        // The first item's ID is kept to check that the delete removed that very entry on the
        // server.
        String first = ((ResMovie) listItems(main).get(0)).id;

        // The delete icon removes the first bound entry from the list and the server's watched
        // list.
        find(main.findViewById(R.id.verticallisting_recyclerview), R.id.img_delete_recent, null).performClick();
        waitUntil(() -> listItems(main).size() == 1);
        assertFalse(server.watchedContentIds(USER).contains(first));
        assertEquals(1, server.watchedContentIds(USER).size());
    }

    @Test
    public void sideMenuListsCategoriesThenActionRows() {
        MainActivity main = launch();
        RecyclerView menu = main.findViewById(R.id.side_menu_recyclerview);
        // The wait for more than seven rows gives the category rows from the server time to load
        // before the full order is compared.
        waitUntil(() -> menu.getAdapter().getItemCount() > 7);
        List<ResMenuItem> rows = ReflectionHelpers.getField(menu.getAdapter(), "items");
        List<String> names = new ArrayList<>();
        for (ResMenuItem row : rows) names.add(row.categoryName);
        assertEquals(Arrays.asList("Home", "Live & Schedule", "Recently Watched", "Movies", "Series", "Channels", "Live", "Drama", "Comedy", "Wattpad",
                "My Account", "Help", "Privacy Policy", "Logout"), names);

        // My Account starts its activity, Help opens the server's base URL, Privacy Policy opens
        // that URL plus the policy path, and Series lists two items.
        clickMenu(main, "My Account");
        assertEquals(ActivityMyAccount.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickMenu(main, "Help");
        assertEquals(Uri.parse(server.baseUrl()), shadowOf(main).getNextStartedActivity().getData());
        clickMenu(main, "Privacy Policy");
        assertEquals(Uri.parse(server.baseUrl() + Defines.PATH_PRIVACY_POLICY), shadowOf(main).getNextStartedActivity().getData());
        clickMenu(main, "Series");
        waitUntil(() -> listItems(main).size() == 2);
    }

    @Test
    public void sideMenuRowWithoutNameBindsAndClicks() {
        MainActivity main = launch();
        // The middle row has no name; binding view type 0 at position 1 and clicking it must work,
        // and the row shows empty text.
        List<ResMenuItem> rows = Arrays.asList(new ResMenuItem(), new ResMenuItem(), new ResMenuItem());
        rows.get(0).categoryName = "Home";
        rows.get(2).categoryName = main.getString(R.string.menu_my_account);
        RecyclerView.ViewHolder row = bindInTurn(new SideMenuAdapter(main, rows), 0, 1);
        row.itemView.findViewById(R.id.side_menu_row_root).performClick();
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.side_menu_row_text)).getText().toString());
    }

    @Test
    public void scheduleRowWithoutStartTimeBinds() {
        ChannelDetails program = new Gson().fromJson("{programName:'News'}", ChannelDetails.class);
        // A program without a start time binds with an empty date text and still shows its name.
        RecyclerView.ViewHolder row = bindInTurn(new ScheduleAdapter(null, Collections.singletonList(program)), 0, 0);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.tvDateTime)).getText().toString());
        assertEquals("News", ((TextView) row.itemView.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void liveShowsProgramOnAirAndOpensDetailsScheduleShowsRows() {
        MainActivity main = launch();
        // The live page shows its body once loaded; the assertion accepts any of three program
        // names as the one on air.
        clickMenu(main, main.getString(R.string.menu_live));
        waitUntil(() -> main.findViewById(R.id.llBody) != null && main.findViewById(R.id.llBody).getVisibility() == View.VISIBLE);
        String onAir = main.<TextView>findViewById(R.id.tvGMAPinoyProgram).getText().toString();
        assertTrue(Arrays.asList("Morning Variety", "Afternoon Drama", "Evening Teleserye").contains(onAir));

        // The live button opens the details of content l3.
        main.findViewById(R.id.btnGMANews).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("l3", details.getStringExtra(Defines.KEY_CONTENT_ID));

        // Page 1 of the pager is the schedule, which the test waits to fill with rows.
        main.<ViewPager>findViewById(R.id.viewPager).setCurrentItem(1);
        waitUntil(() -> {
            RecyclerView rows = main.findViewById(R.id.rvGMAPinoy);
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
        });
        // A category chip in those details closes them and main opens that category.
        Intent chip = new Intent().putExtra(Defines.KEY_SELECTED_CATEGORY_ID, "drama")
                .putExtra(Defines.KEY_SELECTED_CATEGORY_NAME, "Drama").putExtra(Defines.KEY_CLOSE_ALL_DETAIL_SCREENS, true);
        // Handing this result to main with RESULT_FIRST_USER makes it open the drama category
        // listing.
        shadowOf(main).receiveResult(details, Activity.RESULT_FIRST_USER, chip);
        waitUntil(() -> !listItems(main).isEmpty());
        assertEquals("drama", ((VerticalListingFragment) shown(main)).category);
    }

    @Test
    public void logoutEndsSessionClearsCookieAndWatchedCopyAndOpensLogin() {
        Storage.saveRecentlyWatched(context, light("m3"));
        MainActivity main = launch();
        // Logout ends the server session, empties the cookie and the local watched copy, finishes
        // main and starts the login screen.
        clickMenu(main, main.getString(R.string.menu_logout));
        waitUntil(main::isFinishing);
        assertTrue(server.sessionIds(USER).isEmpty());
        assertTrue(PreferencesUtility.getCookie(context).isEmpty());
        assertTrue(stored(context).isEmpty());
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredSessionLogsOut() {
        // A cookie with no session behind it makes main finish, clear the cookie and start the
        // login screen.
        PreferencesUtility.setCookie(context, "sid=ended");
        MainActivity main = launch();
        waitUntil(main::isFinishing);
        assertTrue(PreferencesUtility.getCookie(context).isEmpty());
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyServerWatchedListClearsTheLocalCopy() {
        // An empty watched list on the server empties both the home row and the local copy, even
        // though the copy had an entry.
        Storage.saveRecentlyWatched(context, light("m3"));
        MainActivity main = launch();
        waitUntil(() -> !rowIds(main, "new").isEmpty());
        waitUntil(() -> rowIds(main, "RecentlyWatched").isEmpty() && stored(context).isEmpty());
    }

    @Test
    public void etisalatLinkOpensItsDetailsOrCategory() {
        // With the flavour flag set, a view link is routed by its host: the first opens a details
        // screen for a fixed content ID, whose title loads, and the second opens a category
        // listing with three items.
        UserHelper.flavorEtisalat = true;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("app://etisalat.garnelix.com.glamorosa"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link.setClass(context, MainActivity.class)).setup().get();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("82a6475d-4a54-482f-a651-352297b4c02c", details.getStringExtra(Defines.KEY_CONTENT_ID));
        DetailsActivity item = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        waitUntil(() -> find(item.findViewById(R.id.rv_details), R.id.details_title, "Glamorosa") != null);

        Intent category = new Intent(Intent.ACTION_VIEW, Uri.parse("app://etisalat.garnelix.com.whattpad")).setClass(context, MainActivity.class);
        MainActivity wattpad = Robolectric.buildActivity(MainActivity.class, category).setup().get();
        waitUntil(() -> listItems(wattpad).size() == 3);
        assertEquals("Wattpad", ((VerticalListingFragment) shown(wattpad)).category);
    }
}
