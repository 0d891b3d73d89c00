/*
 * Runs PlayerActivity under Robolectric against the BackendServer from TestSupport, with a session
 * cookie stored beforehand so the screens' calls are signed in. Most tests reach the player as a
 * user does, through DetailsActivity's play button. They then wait for the ExoPlayer to report
 * STATE_READY and check its media item, subtitle selection, resize mode, Cast hand-off or the
 * watched entries the server holds afterwards. The rest build the player intent by hand from a
 * content reply fetched through NetCom, altering it first to reach the missing-info,
 * failing-stream and empty-URL paths. The controller field lets tearDown close whichever player a
 * test opened.
 */
package com.garnelix.activities;

import static com.garnelix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.TestSupport;
import com.garnelix.adapters.SubtitlesAdapter;
import com.garnelix.constants.Defines;
import com.garnelix.models.GarnelixSubtitle;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.PreferencesUtility;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import stubs.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private static final String EMAIL = "viewer@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Set only by start, so it stays null in tests that never open a player, which tearDown
     * checks.
     */
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() {
        // Each test gets a server with one account, and the session it opens is stored as the
        // cookie before any screen starts, so requests made during activity setup already carry
        // it.
        server = TestSupport.server();
        server.addAccount(EMAIL, null, "secret1");
        PreferencesUtility.setCookie(app, server.openSession(EMAIL));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Walks the activity through pause, stop and destroy in the order Android uses, so
            // each test ends with the player screen destroyed.
            controller.pause().stop().destroy();
        }
    }

    /** Opens details of the item and taps play, as the user does; returns the player it opens. */
    private PlayerActivity playFromDetails(String contentId) {
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(app, DetailsActivity.class).putExtra(Defines.KEY_CONTENT_ID, contentId)).setup().get();
        View play = details.findViewById(R.id.btn_details_play);
        // The click waits until the play button is shown, since the details screen may still be
        // loading when setup returns.
        waitUntil(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        // Peeking leaves the intent queued so the next line can take it; the intent
        // DetailsActivity built is then started directly, so the player gets its real extras.
        waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        return start(shadowOf(details).getNextStartedActivity());
    }

    private PlayerActivity start(Intent intent) {
        // setup() runs create through resume, so the player is live when returned, and the
        // controller is kept for tearDown.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    private ResMovie content(String contentId) {
        // A one-element array lets the anonymous runnable hand its reply out of the callback;
        // waitUntil then polls until the slot is filled.
        ResMovie[] movie = new ResMovie[1];
        new NetCom(app).getContentById(new NetComRunnable<ResMovie>(ResMovie.class) {
            @Override
            public void run() {
                movie[0] = responseData;
            }
        }, contentId);
        waitUntil(() -> movie[0] != null);
        return movie[0];
    }

    private static SimpleExoPlayer player(PlayerActivity activity) {
        // Null until the activity attaches a player to the view, which the empty-URL test relies
        // on.
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static PlayerActivity ready(PlayerActivity activity) {
        // The null check comes first because polling may start before the player is attached.
        waitUntil(() -> player(activity) != null && player(activity).getPlaybackState() == Player.STATE_READY);
        return activity;
    }

    /**
     * Scans renderers by index and returns the label of the first selected format of the first
     * text renderer that has a selection, or null when no text track is selected, which the tests
     * read as subtitles off.
     */
    private static String selectedSubtitle(SimpleExoPlayer player) {
        for (int i = 0; i < player.getRendererCount(); i++) {
            TrackSelection selection = player.getCurrentTrackSelections().get(i);
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT && selection != null) {
                return selection.getFormat(0).label;
            }
        }
        return null;
    }

    @Test
    public void playsTheItemStreamFromDetails() {
        PlayerActivity activity = ready(playFromDetails("m1"));

        // The expected stream is the server's base URL followed by the HLS master playlist path
        // for m1.
        assertEquals(server.baseUrl() + "hls/m1/master.m3u8",
                player(activity).getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals("The Long Harbour", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void subtitleListShowsTheStreamsSubtitlesAndOffAndAppliesTheChoice() {
        PlayerActivity activity = ready(playFromDetails("m1"));
        activity.findViewById(R.id.player_subtitle).performClick();
        RecyclerView list = activity.findViewById(R.id.player_subtitle_list);
        // Three rows are expected: the two subtitle tracks followed by the off entry.
        waitUntil(() -> list.getChildCount() == 3);
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.subtitle_text)).getText().toString();
        }
        assertEquals(Arrays.asList("English", "العربية", activity.getString(R.string.subtitle_off)), Arrays.asList(names));
        // When playback starts, no text track is selected yet.
        assertNull(selectedSubtitle(player(activity)));

        // A chosen row takes effect only after OK is tapped, which also hides the subtitle panel.
        list.getChildAt(1).performClick();
        activity.findViewById(R.id.subtitle_ok).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.player_subtitles_root).getVisibility());
        waitUntil(() -> "العربية".equals(selectedSubtitle(player(activity))));

        activity.findViewById(R.id.player_subtitle).performClick();
        // Row 2 is the off entry, so choosing it must clear the text selection again.
        list.getChildAt(2).performClick();
        activity.findViewById(R.id.subtitle_ok).performClick();
        waitUntil(() -> selectedSubtitle(player(activity)) == null);
    }

    @Test
    public void subtitleListBindsANullEntry() {
        // The adapter is built with a null argument and given a null first item; binding row 0 is
        // expected to show an empty label rather than throw.
        SubtitlesAdapter adapter = new SubtitlesAdapter(null);
        adapter.setItems(Arrays.asList(null, new GarnelixSubtitle(app)));
        RecyclerView.ViewHolder row = TestSupport.bindInTurn(adapter, 0, 0);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.subtitle_text)).getText().toString());
    }

    @Test
    public void fullscreenToggles() {
        PlayerActivity activity = playFromDetails("m1");
        PlayerView playerView = activity.findViewById(R.id.player_view);
        View toggle = activity.findViewById(R.id.player_fullscreen_toggle);

        // Each tap flips between fill with cropping and fit, and both the view's resize mode and
        // the player's scaling mode must follow.
        toggle.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.getResizeMode());
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, player(activity).getVideoScalingMode());
        toggle.performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.getResizeMode());
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT, player(activity).getVideoScalingMode());
    }

    @Test
    public void castSessionLoadsTheItemOnTheReceiverAndClosesThePlayer() {
        PlayerActivity activity = ready(playFromDetails("m1"));
        SessionManager sessionManager = CastContext.getSharedInstance(activity).getSessionManager();

        // Starting a Cast session is expected to load the same stream URL and title on the
        // receiver, finish the activity and leave local playback paused.
        sessionManager.startSession(new Intent());
        waitUntil(activity::isFinishing);

        MediaInfo mediaInfo = sessionManager.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        assertEquals(server.baseUrl() + "hls/m1/master.m3u8", mediaInfo.getContentId());
        assertEquals("The Long Harbour", mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertFalse(player(activity).getPlayWhenReady());
    }

    @Test
    public void backAddsAnUnfinishedItemToTheWatchedList() {
        PlayerActivity activity = ready(playFromDetails("m1"));

        activity.onBackPressed();
        waitUntil(activity::isFinishing);

        // Leaving soon after the start records the item with a play time under one minute, hence
        // the 00:00: prefix.
        assertEquals(Collections.singletonList("m1"), server.watchedContentIds(EMAIL));
        assertTrue(server.watchedPlayTime(EMAIL, "m1").startsWith("00:00:"));
    }

    @Test
    public void goBackUpdatesTheExistingEntryOfTheSeries() {
        // An earlier episode of the series is already listed; after leaving s1e2 there is still
        // one entry, now for s1e2, so the series keeps a single entry.
        server.addWatched(EMAIL, "s1e1", "00:20:00");
        PlayerActivity activity = ready(playFromDetails("s1e2"));

        activity.findViewById(R.id.player_go_back).performClick();
        waitUntil(activity::isFinishing);

        assertEquals(Collections.singletonList("s1e2"), server.watchedContentIds(EMAIL));
        assertTrue(server.watchedPlayTime(EMAIL, "s1e2").startsWith("00:00:"));
    }

    @Test
    public void finishedMovieDeletesItsEntry() {
        server.addWatched(EMAIL, "m1", "00:09:00");
        PlayerActivity activity = ready(playFromDetails("m1"));
        // 540000 ms is nine minutes, the 00:09:00 already stored; the test treats the movie as
        // finished at that point and expects its entry deleted on back.
        waitUntil(() -> player(activity).getCurrentPosition() >= 540000);

        activity.onBackPressed();
        waitUntil(activity::isFinishing);

        assertTrue(server.watchedContentIds(EMAIL).isEmpty());
    }

    @Test
    public void finishedEpisodeKeepsItsEntryUpdated() {
        server.addWatched(EMAIL, "s1e2", "00:09:00");
        PlayerActivity activity = ready(playFromDetails("s1e2"));
        // Same nine-minute point for an episode, but here the entry must stay, with a time still
        // in the ninth minute.
        waitUntil(() -> player(activity).getCurrentPosition() >= 540000);

        activity.onBackPressed();
        waitUntil(activity::isFinishing);

        assertEquals(Collections.singletonList("s1e2"), server.watchedContentIds(EMAIL));
        assertTrue(server.watchedPlayTime(EMAIL, "s1e2").startsWith("00:09:"));
    }

    @Test
    public void itemWithoutInfoPlays() {
        ResMovie movie = content("m1");
        // Clearing info checks that the player starts and hides its progress bar without it.
        movie.info = null;
        PlayerActivity activity = ready(start(new Intent(app, PlayerActivity.class).putExtra("Item", movie)));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void finishedItemWithoutEntryRecordsNothing() {
        // 560000 ms (9:20) is passed as the already-watched position; with no entry on the server,
        // leaving after that point must add nothing.
        PlayerActivity activity = ready(start(new Intent(app, PlayerActivity.class).putExtra("Item", content("m1"))
                .putExtra(Defines.KEY_ALREADY_WATCHED_MILLIS, 560000L)));
        waitUntil(() -> player(activity).getCurrentPosition() >= 560000);

        activity.onBackPressed();

        // Checked at once after back, without waiting, as no watched call is expected before
        // finishing.
        assertTrue(activity.isFinishing());
        assertTrue(server.watchedContentIds(EMAIL).isEmpty());
    }

    @Test
    public void channelRecordsNothing() {
        // A channel is not waited on for STATE_READY; back must still finish it without recording
        // anything.
        PlayerActivity activity = playFromDetails("c1");

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertTrue(server.watchedContentIds(EMAIL).isEmpty());
    }

    @Test
    public void failingStreamClosesThePlayerWithTheErrorMessage() {
        ResMovie movie = content("m1");
        // Points the mobile URL at a path the server serves no stream for; the activity must
        // finish on its own and show the generic video error toast.
        movie.streamUrls.mobile = server.baseUrl() + "hls/none/master.m3u8";
        PlayerActivity activity = start(new Intent(app, PlayerActivity.class).putExtra("Item", movie));

        waitUntil(activity::isFinishing);

        assertEquals(activity.getString(R.string.generic_video_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemWithoutMobileUrlShowsTheCriticalErrorAndCloses() {
        ResMovie movie = content("m1");
        // An empty mobile URL is expected to stop the activity during setup, before any player is
        // attached, so the assertions need no waiting.
        movie.streamUrls.mobile = "";
        PlayerActivity activity = start(new Intent(app, PlayerActivity.class).putExtra("Item", movie));

        assertTrue(activity.isFinishing());
        assertNull(player(activity));
        assertEquals(activity.getString(R.string.critical_error), ShadowToast.getTextOfLatestToast());
    }
}
