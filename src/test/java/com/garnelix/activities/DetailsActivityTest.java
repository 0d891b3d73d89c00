/*
 * Robolectric tests of DetailsActivity for movies, series, episodes and channels, run with a
 * logged-in user who holds a subscription. open builds the screen for a content ID and waits until
 * its list has an adapter, and row scrolls a list to a position and waits until that row is bound.
 * Tests follow the screen's outgoing intents: similar titles and episodes opened for result, the
 * season picker whose result is fed back by hand, the category chip that closes the details
 * screens so main shows a category, and the player intent with its watched entry. The last two
 * tests cover an unknown item and an expired session, where the screen finishes with a toast.
 */
package com.garnelix.activities;

import static com.garnelix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.TestSupport;
import com.garnelix.adapters.SeriesListAdapter;
import com.garnelix.adapters.ShowsListAdapter;
import com.garnelix.adapters.VerticalListThumbnailAdapter;
import com.garnelix.constants.Defines;
import com.garnelix.fragments.VerticalListingFragment;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.utilities.PreferencesUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    private static final String USER = "details@example.com";
    private BackendServer server;

    @Before
    public void logIn() {
        server = TestSupport.server();
        server.addAccount(USER, null, "password1");
        server.grantSubscription(USER, "Premium");
        // A live session cookie is stored before any screen is built, so every request in these
        // tests is authenticated.
        PreferencesUtility.setCookie(RuntimeEnvironment.getApplication(), server.openSession(USER));
    }

    private static Intent detailsOf(String contentId) {
        // The intent carries only the content ID; the screen loads the rest.
        return new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra(Defines.KEY_CONTENT_ID, contentId);
    }

    /** Details as a thumbnail opens them, once the item has loaded. */
    private static DetailsActivity open(Intent intent) {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // The list's adapter is only set once the item has loaded, so this wait makes the item's
        // data ready for the caller.
        waitUntil(() -> list(details).getAdapter() != null);
        return details;
    }

    private static RecyclerView list(Activity activity) {
        // One helper serves both screens: DetailsActivity uses rv_details, and any other activity,
        // here SeasonSelectionActivity, uses rv_seasons.
        return activity.findViewById(activity instanceof DetailsActivity ? R.id.rv_details : R.id.rv_seasons);
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        // RecyclerView only binds holders for laid-out positions, so the list is scrolled first
        // and the test then waits until a holder exists for that position.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ShadowActivity.IntentForResult started(Activity activity) {
        // peek waits without consuming, and get then takes the started intent, so the next call
        // sees the one after it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Tapping play: the player's intent, once the watched list has answered. */
    private static Intent play(String contentId) {
        DetailsActivity details = open(detailsOf(contentId));
        // The player is started only after the watched list has answered, hence the wait; the
        // intent must target PlayerActivity and carry the item as a serialized ResMovie with the
        // same ID.
        details.findViewById(R.id.btn_details_play).performClick();
        waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent player = shadowOf(details).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(contentId, ((ResMovie) player.getSerializableExtra("Item")).id);
        return player;
    }

    @Test
    public void movieShowsItsSimilarTitles() {
        DetailsActivity details = open(detailsOf("m1"));
        assertTrue(list(details).getAdapter() instanceof VerticalListThumbnailAdapter);
        // Row 0 is the header with the title and tabs; the rows after it are thumbnails of similar
        // titles.
        assertEquals(7, list(details).getAdapter().getItemCount());
        View header = row(details, 0);
        assertEquals("The Long Harbour", text(header, R.id.details_title));
        assertEquals(View.VISIBLE, header.findViewById(R.id.ll_detail_tabs).getVisibility());
        assertEquals(details.getString(R.string.details_similar_titles), text(header, R.id.btn_detail_similar_titles));

        row(details, 1).findViewById(R.id.row_image).performClick();
        ShadowActivity.IntentForResult similar = started(details);
        // A similar title is opened for result with request code 101 and a content ID other than
        // this movie's.
        assertEquals(101, similar.requestCode);
        assertNotEquals("m1", similar.intent.getStringExtra(Defines.KEY_CONTENT_ID));
    }

    @Test
    public void seasonPickerChangesTheEpisodesListed() {
        DetailsActivity series = open(detailsOf("s1"));
        assertTrue(list(series).getAdapter() instanceof SeriesListAdapter);
        // A series shows a header row followed by the episodes of season 1, two of them in this
        // data.
        assertEquals(3, list(series).getAdapter().getItemCount());
        assertEquals("Season 1, Episode 1: First Night", text(row(series, 0), R.id.details_episodeTitle));
        assertEquals("Season 1", text(row(series, 0), R.id.details_recommendation_title));
        assertEquals("First Night", text(row(series, 1), R.id.row_episode_title));

        row(series, 0).findViewById(R.id.ll_detail_season).performClick();
        ShadowActivity.IntentForResult pick = started(series);
        // The picker gets the season names as a string list extra.
        assertEquals(Arrays.asList("1", "2"), pick.intent.getStringArrayListExtra(Defines.KEY_SELECTED_SEASON_LIST));
        SeasonSelectionActivity picker = Robolectric.buildActivity(SeasonSelectionActivity.class, pick.intent).setup().get();
        // The picker marks the current season, the first row, as selected.
        assertEquals(View.VISIBLE, row(picker, 0).findViewById(R.id.img_selected_season).getVisibility());
        View season2 = row(picker, 1);
        assertEquals("Season 2", text(season2, R.id.row_season));
        season2.performClick();
        assertTrue(picker.isFinishing());

        // receiveResult hands the picker's result code and intent to the series screen, as
        // onActivityResult would, since both activities are built separately here.
        shadowOf(series).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The episodes reload after the result, so the test waits until row 1 shows season 2's
        // first episode, which then opens content s1e3.
        waitUntil(() -> "New Wing".equals(text(row(series, 1), R.id.row_episode_title)));
        assertEquals("Season 2", text(row(series, 0), R.id.details_recommendation_title));
        row(series, 1).performClick();
        assertEquals("s1e3", started(series).intent.getStringExtra(Defines.KEY_CONTENT_ID));
    }

    @Test
    public void episodeOpensItsOwnDetails() {
        DetailsActivity series = open(detailsOf("s1"));
        row(series, 2).performClick();
        ShadowActivity.IntentForResult episode = started(series);
        // An episode is opened for result with the same request code 101 as a similar title.
        assertEquals(101, episode.requestCode);
        DetailsActivity details = open(episode.intent);
        assertEquals("Season 1, Episode 2: Double Shift", text(row(details, 0), R.id.details_episodeTitle));
        // The episode's screen title is the series name, while the header row shows season,
        // episode and title.
        assertEquals("City Lights", ((TextView) details.findViewById(R.id.details_screen_title)).getText().toString());
    }

    @Test
    public void episodeDetailsListTheEpisodesOfItsOwnSeason() {
        // Opened directly, an episode lists its own season, here season 2.
        DetailsActivity episode = open(detailsOf("s1e3"));
        assertEquals("Season 2", text(row(episode, 0), R.id.details_recommendation_title));
        assertEquals("New Wing", text(row(episode, 1), R.id.row_episode_title));
    }

    @Test
    public void channelShowsItsShows() {
        DetailsActivity channel = open(detailsOf("c1"));
        assertTrue(list(channel).getAdapter() instanceof ShowsListAdapter);
        assertEquals(3, list(channel).getAdapter().getItemCount());
        // A channel starts on the shows tab, with its shows listed below the header.
        assertEquals(channel.getString(R.string.details_shows), text(row(channel, 0), R.id.btn_detail_episode_list));
        assertEquals("Story Time", text(row(channel, 1), R.id.row_show_title));
    }

    @Test
    public void tabsSwitchBetweenShowsAndSimilarTitles() {
        DetailsActivity channel = open(detailsOf("c1"));
        // Each tab swaps the list's adapter: similar titles use the thumbnail adapter, shows the
        // shows adapter.
        row(channel, 0).findViewById(R.id.btn_detail_similar_titles).performClick();
        assertTrue(list(channel).getAdapter() instanceof VerticalListThumbnailAdapter);
        row(channel, 0).findViewById(R.id.btn_detail_episode_list).performClick();
        assertTrue(list(channel).getAdapter() instanceof ShowsListAdapter);
    }

    @Test
    public void categoryChipClosesAllDetailsAndMainOpensTheCategory() {
        // Main opens the series and the series opens an episode, each for result, so a close-all
        // result can travel back up the chain.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toSeries = detailsOf("s1");
        main.startActivityForResult(toSeries, 101);
        DetailsActivity series = open(toSeries);
        row(series, 1).performClick();
        Intent toEpisode = started(series).intent;
        DetailsActivity episode = open(toEpisode);

        ViewGroup chips = row(episode, 0).findViewById(R.id.ll_details_category);
        assertEquals("Drama", ((TextView) chips.getChildAt(1)).getText().toString());
        // The second chip in the header is the Drama category.
        chips.getChildAt(1).performClick();
        assertTrue(episode.isFinishing());
        // Each result is handed back by hand with the intent that started that screen: the episode
        // finishes, then the series finishes on receiving its result, then main receives the
        // series' result.
        shadowOf(series).receiveResult(toEpisode, shadowOf(episode).getResultCode(), shadowOf(episode).getResultIntent());
        assertTrue(series.isFinishing());
        shadowOf(main).receiveResult(toSeries, shadowOf(series).getResultCode(), shadowOf(series).getResultIntent());

        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof VerticalListingFragment);
        // Main shows the category by its lower-case ID and puts the display name in its title.
        assertEquals("drama", ((VerticalListingFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container)).category);
        assertEquals("Drama", ((TextView) main.findViewById(R.id.main_title)).getText().toString());
    }

    @Test
    public void playHandsTheWatchedEntryOfThisTitleToThePlayer() {
        // Watched at 00:01:40, that is 1 × 60 + 40 = 100 seconds, which reaches the player as
        // 100000 milliseconds.
        String watchId = server.addWatched(USER, "m1", "00:01:40");
        Intent player = play("m1");
        assertEquals("The Long Harbour", player.getStringExtra(PlayerActivity.VIDEO_TITLE));
        assertTrue(player.hasExtra(PlayerActivity.USER_ID));
        assertEquals(watchId, player.getStringExtra(Defines.KEY_ALREADY_WATCHED_ID));
        assertEquals(100000L, player.getLongExtra(Defines.KEY_ALREADY_WATCHED_MILLIS, 0));
    }

    @Test
    public void anotherEpisodeWatchedIsUpdatedButNotResumed() {
        // Playing s1e2 when s1e1 of the same series was watched passes that watch entry's ID, so
        // it can be updated, but no resume position.
        String watchId = server.addWatched(USER, "s1e1", "00:20:00");
        Intent player = play("s1e2");
        assertEquals(watchId, player.getStringExtra(Defines.KEY_ALREADY_WATCHED_ID));
        assertFalse(player.hasExtra(Defines.KEY_ALREADY_WATCHED_MILLIS));
    }

    @Test
    public void titleNotWatchedStartsFromTheBeginning() {
        // A title with no watch entry gets neither extra, so playback starts at zero.
        Intent player = play("m3");
        assertFalse(player.hasExtra(Defines.KEY_ALREADY_WATCHED_ID));
        assertFalse(player.hasExtra(Defines.KEY_ALREADY_WATCHED_MILLIS));
    }

    @Test
    public void unknownItemClosesWithAnError() {
        // open is not used here, since the list never gets an adapter; the screen finishes and
        // shows the critical_error toast instead.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, detailsOf("nope")).setup().get();
        waitUntil(details::isFinishing);
        assertEquals(details.getString(R.string.critical_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSessionLogsOut() {
        // A cookie with no session behind it makes the screen finish with the session-expired
        // toast and start the login screen.
        PreferencesUtility.setCookie(RuntimeEnvironment.getApplication(), "sid=ended");
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, detailsOf("m1")).setup().get();
        waitUntil(details::isFinishing);
        assertEquals(details.getString(R.string.error_session_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityLogin.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }
}
