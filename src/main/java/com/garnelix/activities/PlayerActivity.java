/*
 * Plays one HLS stream, taken from the ResMovie in the launching intent, with ExoPlayer. It
 * overlays a remaining-time clock, a fullscreen toggle and a WebVTT subtitle picker, and can hand
 * playback to a Cast receiver. initializePlayer builds the player and releasePlayer tears it down;
 * depending on SDK level they run from onStart/onStop or from onResume/onPause. releasePlayer
 * saves position, window and play state, and the next build restores them through a seek posted
 * when the player reaches READY. Leaving through the back key or the on-screen back button runs
 * checkWatchedFromNetwork once, which adds, updates or deletes the watched record and finishes
 * from the request callback.
 */
package com.garnelix.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.garnelix.R;
import com.garnelix.adapters.SubtitlesAdapter;
import com.garnelix.constants.Defines;
import com.garnelix.models.GarnelixSubtitle;
import com.garnelix.models.requests.ReqDeleteWatching;
import com.garnelix.models.requests.ReqWatching;
import com.garnelix.models.responses.ResWatching;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.AkamaiExoPlayerLoader;
import com.garnelix.utilities.DevLogger;
import com.garnelix.utilities.StringHelper;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.ToastHelper;
import com.garnelix.utilities.UserHelper;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the player's event listener in initializePlayer, so state changes arrive at
 * onPlayerStateChanged and failures at onPlayerError.
 */
public class PlayerActivity extends BaseActivity implements Player.EventListener {

    /**
     * Non-null only between initializePlayer and releasePlayer; null also tells initializePlayer
     * that a new player must be built.
     */
    private SimpleExoPlayer player;

    private PlayerView playerView;
    private ProgressBar progressBar;
    private TextView playerTitle;
    private TextView playerDuration;
    private ImageButton playerFullscreenToggle;
    private ImageButton playerSubtitleButton;
    private LinearLayout subtitlesView;
    private SubtitlesAdapter subtitlesAdapter;

    /**
     * Records which of the two scaling modes toggleFullscreen last applied; it starts in the fit
     * mode.
     */
    private boolean playerIsFullscreen = false;
    /**
     * Play state, window and position saved by releasePlayer and reapplied when the player is
     * rebuilt; a playbackPosition of 0 means no seek is pending.
     */
    private boolean playWhenReady = true;
    private int currentWindow;
    private long playbackPosition = 0;

    private String userAgent;
    private DataSource.Factory mediaDataSourceFactory;
    private Handler mainHandler;

    /**
     * Static, so every instance of the activity shares one manager; onCreate installs it as the
     * process-wide default that HttpURLConnection-based requests consult for cookies.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();

    static {
        // Keeps only cookies set by the server that was actually contacted.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Given to both the player and the HTTP data source factory, so throughput measured while
     * segments download feeds the adaptive track choice.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private ResMovie movie;

    /**
     * Extra keys read in initializePlayer: USER_ID becomes the analytics player id and VIDEO_TITLE
     * the on-screen title.
     */
    public static final String USER_ID = "userId";
    public static final String VIDEO_TITLE = "title";

    /**
     * Set by the first checkWatchedFromNetwork call, so repeated back presses send at most one
     * watched request.
     */
    private boolean quitting = false;

    /**
     * Kept so that addSubtitles can read the mapped tracks and playSubtitle can change the
     * selection parameters.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * playingSubtitle is the track currently applied; newSubtitle is the pending choice from the
     * list, applied only when OK runs playSubtitle.
     */
    private GarnelixSubtitle playingSubtitle = null;
    private GarnelixSubtitle newSubtitle = null;

    private AkamaiExoPlayerLoader exoPlayerLoader; //controller for media analytics
    private Handler mainThreadHandler = null; //used to post the resume seek on the main thread
    private long alreadyWatchedMillis = 0; //used to start movie at correct playback position
    private String alreadyWatchedContentId = ""; //used to determine if we add/update/delete watched on backPressed

    /**
     * Drives updateDurationRunnable, which reschedules itself every second; READY starts it, and
     * buffering and onPause remove it.
     */
    private Handler durationHandler;
    private Runnable updateDurationRunnable;

    /*
    chromecast fields
     */
    private CastSession castSession;
    private SessionManagerListener<CastSession> sessionManagerListener;
    private CastContext castContext;

    /**
     * Holds the same metadata sent to the analytics loader, and is attached as custom data when
     * media is cast.
     */
    private JSONObject akamaiDataObject;

    /**
     * Only wires views and listeners and prepares the data source factory; the player itself is
     * created later, from onStart or onResume.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        playerView = findViewById(R.id.player_view);
        progressBar = findViewById(R.id.progress_bar);
        playerTitle = findViewById(R.id.player_title);
        playerDuration = findViewById(R.id.player_duration);
        playerFullscreenToggle = findViewById(R.id.player_fullscreen_toggle);
        ImageButton playerGoBack = findViewById(R.id.player_go_back);
        playerSubtitleButton = findViewById(R.id.player_subtitle);
        subtitlesView = findViewById(R.id.player_subtitles_root);
        subtitlesAdapter = new SubtitlesAdapter(this);
        RecyclerView subtitlesRecycler = findViewById(R.id.player_subtitle_list);
        subtitlesRecycler.setAdapter(subtitlesAdapter);
        subtitlesRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Main-looper handler that onPlayerStateChanged uses to post the resume seek.
        mainThreadHandler = new Handler(Looper.getMainLooper());

        // Must run before onResume registers sessionManagerListener, because setupCast is what
        // creates that listener.
        setupCast();
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), (MediaRouteButton) findViewById(R.id.media_route_button));

        // Replaced only when another handler is the default, so repeated launches keep the same
        // manager.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        playerGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The on-screen back button takes the same exit path as the system back key.
                checkWatchedFromNetwork();
            }
        });

        playerFullscreenToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFullscreen();
            }
        });

        playerSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displaySubtitleList();
            }
        });

        // A tap on the panel outside the list hides it without applying the pending choice.
        subtitlesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subtitlesView.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.subtitle_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSubtitle();
            }
        });
        
        // The agent string is the string resource, a dash and the device model; for example,
        // resource "app" on model "ModelX" gives "app-ModelX".
        StringBuilder userAgentBuilder = new StringBuilder();
        userAgentBuilder.append(getString(R.string.user_agent));
        userAgentBuilder.append("-");
        userAgentBuilder.append(Build.MODEL);
        userAgent = userAgentBuilder.toString();

        // Built only after userAgent is set, because the HTTP factory takes the agent string when
        // it is constructed.
        mediaDataSourceFactory = buildDataSourceFactory(BANDWIDTH_METER);

        // Created on the main thread, so events from the media source reach the analytics loader
        // there.
        mainHandler = new Handler();

        durationHandler = new Handler();
        // Refreshes the clock only for non-channel content, but reschedules itself every 1000 ms
        // whatever the content, until durationHandler callbacks are removed.
        updateDurationRunnable = new Runnable() {
            @Override
            public void run() {

                if(movie != null && !movie.channel) {
                    updateDuration();
                }

                if(durationHandler != null) {
                    durationHandler.postDelayed(updateDurationRunnable, 1000);
                }
            }
        };
    }

    /**
     * Reads the intent, rejects content without a mobile stream URL, and builds a player only when
     * none exists. On newer SDKs both onStart and onResume call it, and this guard makes sure only
     * one player is created. Any exception is logged and leaves the activity with no player.
     */
    private void initializePlayer() {
        try {

            String userId = "";

            Intent intent = getIntent();
            if(intent != null) {
                Bundle extras = getIntent().getExtras();
                if(extras != null) {
                    // The movie comes from the "Item" extra; without that extra, movie stays null
                    // and the check below finishes the activity.
                    if (extras.containsKey("Item")) {
                        movie = (ResMovie) extras.get("Item");
                    } else {
                        movie = null;
                    }
                    // Channels have no meaningful remaining time, so the clock is hidden for them.
                    if (movie != null && movie.channel) {
                        playerDuration.setVisibility(View.INVISIBLE);
                    }

                    // Resume offset and existing watched-record id from the previous screen; a
                    // missing id becomes empty, which later selects the add path.
                    alreadyWatchedMillis = extras.getLong(Defines.KEY_ALREADY_WATCHED_MILLIS);
                    alreadyWatchedContentId = extras.getString(Defines.KEY_ALREADY_WATCHED_ID, "");
                    userId = extras.getString(USER_ID, "");

                    String title = extras.getString(VIDEO_TITLE, "");
                    if(playerTitle != null) {
                        playerTitle.setText(TextUtil.checkNullEmpty(title));
                    }
                }
            }

            // Playback needs movie.streamUrls.mobile; without it a critical error is shown and the
            // activity closes before any player exists.
            if (movie == null || movie.streamUrls == null || !TextUtil.isNotNullEmpty(movie.streamUrls.mobile)) {
                ToastHelper.DisplayCriticalError(this);
                finish();
                return;
            }

            if (player == null && playerView != null) {

                // A position saved by releasePlayer wins over the intent's offset; for example,
                // after a stop at 120000 ms, an intent offset of 90000 ms is ignored.
                if (playbackPosition == 0 && alreadyWatchedMillis > 0) {
                    playbackPosition = alreadyWatchedMillis;
                }

                String contentURL = movie.streamUrls.mobile;

                //need to manage playback rates based on network connection
                AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

                player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                        .setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(BANDWIDTH_METER).build();

                // Called after the player exists, so the loader's initializeLoader step receives
                // it.
                setUpAkamaiMediaAnalytics(this, contentURL, userId);

                if (playerView != null) {
                    playerView.setPlayer(player);
                    playerView.setRewindIncrementMs(Defines.VIDEO_PLAYER_REWIND_INCREMENTS);
                }

                Uri uri = Uri.parse(contentURL);
                MediaSource mediaSource = buildMediaSourceHls(uri);

                // Both the activity and the analytics loader listen. prepare resets the position
                // but keeps state, so the stored position comes back only through the seek made on
                // READY.
                if (player != null) {
                    player.addListener(this);
                    player.addAnalyticsListener(exoPlayerLoader);
                    player.setPlayWhenReady(playWhenReady);
                    player.prepare(mediaSource, true, false);
                }
            }
        } catch (Exception e) {
            DevLogger.debug(PlayerActivity.class, e.getMessage());
        }
    }

    /**
     * Builds a new analytics loader for each player and fills the loader and akamaiDataObject with
     * the same keys. Title takes the content id, category and content type take the first entries
     * of their lists, and content length takes the runtime. Each of these is set only when its
     * source value is present, while device and playerId are always set.
     */
    private void setUpAkamaiMediaAnalytics(Context context, String contentURL, String userId) {
        String beaconURL = "https://ma417-r.analytics.edgekey.net/config/beacon-YOUR_BEACON_ID.xml";
        boolean javaScript = false;
        exoPlayerLoader = new AkamaiExoPlayerLoader(context, beaconURL, javaScript);
        if (exoPlayerLoader != null) {
            //add meta data
            if (movie != null) {

                // A fresh object on each player build replaces whatever an earlier build stored,
                // which is also what casting sends.
                akamaiDataObject = new JSONObject();

                if (movie.info != null) {
                    exoPlayerLoader.setData("title", TextUtil.checkNullEmpty(movie.info.contentId));
                    try {
                        akamaiDataObject.put("title", TextUtil.checkNullEmpty(movie.info.contentId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (movie.categories != null && movie.categories.size() > 0 && movie.categories.get(0) != null) {
                    exoPlayerLoader.setData("category", TextUtil.checkNullEmpty(movie.categories.get(0).type));
                    try {
                        akamaiDataObject.put("category", TextUtil.checkNullEmpty(movie.categories.get(0).type));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (TextUtil.isNotNullEmpty(movie.runtime)) {
                    exoPlayerLoader.setData("contentLength", movie.runtime);
                    try {
                        akamaiDataObject.put("contentLength", movie.runtime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (movie.types != null && movie.types.size() > 0 && movie.types.get(0) != null) {
                    exoPlayerLoader.setData("contentType", TextUtil.checkNullEmpty(movie.types.get(0).type));
                    try {
                        akamaiDataObject.put("contentType", TextUtil.checkNullEmpty(movie.types.get(0).type));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            exoPlayerLoader.setData("device", "MobilePhone");
            exoPlayerLoader.setData("playerId", TextUtil.checkNullEmpty(userId));

            try {
                akamaiDataObject.put("device", "MobilePhone");
                akamaiDataObject.put("playerId", TextUtil.checkNullEmpty(userId));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Attaches the loader to the player; initializePlayer builds the player before calling
            // this method, so this branch runs.
            if (player != null) {
                exoPlayerLoader.initializeLoader(player, contentURL);
            }
        }
    }

    /**
     * Events from the HLS source are delivered to the analytics loader on mainHandler.
     */
    private MediaSource buildMediaSourceHls(Uri uri) {
        MediaSource mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
        mediaSource.addEventListener(mainHandler, exoPlayerLoader);
        return mediaSource;
    }

    /**
     * The default factory serves local URI schemes itself and hands http and https to the HTTP
     * factory, and both report transfers to the shared meter.
     */
    private DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    /**
     * Shows time left as hh:mm:ss. For example, with a duration of 5000000 ms and a position of
     * 1234000 ms, 3766000 ms remain, which is 1 hour, 62 % 60 = 2 minutes and 3766 % 60 = 46
     * seconds, giving "01:02:46". Exceptions are ignored, and the runnable keeps ticking
     * regardless.
     */
    private void updateDuration() {
        try {
            if (player != null && playerDuration != null) {

                long msRemaining = player.getDuration() - player.getCurrentPosition();

                String strDuration = String.format(Locale.getDefault(),"%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(msRemaining),
                        TimeUnit.MILLISECONDS.toMinutes(msRemaining) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(msRemaining) % TimeUnit.MINUTES.toSeconds(1));

                playerDuration.setText(strDuration);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Alternates between cropping the video to fill the view and fitting the whole frame inside
     * it; the icon shows the mode the next tap switches to. Nothing changes while there is no
     * player.
     */
    private void toggleFullscreen() {
        try {
            if (player != null) {
                if (!playerIsFullscreen) {
                    //puts the video in fullscreen
                    player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

                    if (playerFullscreenToggle != null) {
                        playerFullscreenToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_player_shrink));
                    }

                    playerIsFullscreen = true;
                } else {
                    //puts the video at the default size
                    player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

                    if (playerFullscreenToggle != null) {
                        playerFullscreenToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_player_fullscreen));
                    }

                    playerIsFullscreen = false;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the watched-list request when leaving, and live and channel content simply finish.
     * Otherwise status is true when the known duration minus the position is below
     * Defines.DELETE_RECENTLY_WATCHED_MOVIE_BEFORE. With an existing record id, a movie near its
     * end is deleted and anything else is updated. Without an id, an unfinished title is added and
     * a nearly finished one just finishes.
     */
    private void checkWatchedFromNetwork() {

        if(!quitting) {
            quitting = true;

            if(movie.live || movie.channel) {
                finish();
                return;
            }

            boolean status = false;

            // A positive duration is required, so content of unknown length never counts as near
            // its end.
            if (player != null
                    && player.getDuration() > 0
                    && (player.getDuration() - player.getCurrentPosition()) <  Defines.DELETE_RECENTLY_WATCHED_MOVIE_BEFORE) {
                status = true;
            }

            if(TextUtil.isNotNullEmpty(alreadyWatchedContentId)) {
                if (UserHelper.isMovie(movie) && status) {
                   deleteWatchedItem(alreadyWatchedContentId);
                } else {
                    updateWatchedItem(alreadyWatchedContentId);
                }
            } else {
                if (!status) {
                    addItemToWatchedList();
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * The activity finishes from the network callback, or at once when movie.info is null and no
     * request is sent.
     */
    private void addItemToWatchedList() {

        // The request carries content id, title, provider, the fixed language "en" and, when a
        // player exists, the position in ms converted by StringHelper.
        if(movie != null && movie.info != null) {

            ReqWatching watching = new ReqWatching();
            watching.contentId = movie.info.contentId;
            watching.title = UserHelper.getMovieTitle(movie);
            watching.providerId = movie.providerId;
            watching.language = "en";
            if(player != null) {
                watching.currentPlayTime = StringHelper.getCurrentPlayTime(player.getCurrentPosition());
            }

            // The callback hides the spinner unless the activity is already closing, then
            // finishes; update and delete end the same way.
            new NetCom(this).postCurrentlyWatching(new NetComRunnable<ResWatching>(ResWatching.class) {
                @Override
                public void run() {

                    if(!isFinishing()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    finish();
                }
            }, watching);
        } else {
            finish();
        }
    }

    /**
     * Sends the same body as the add request plus the existing record id, through put instead of
     * post; without movie.info it finishes at once.
     */
    private void updateWatchedItem(String contentWatchId) {

        if(movie != null && movie.info != null) {

            ReqWatching watching = new ReqWatching();
            watching.contentWatchId = contentWatchId;
            watching.contentId = movie.info.contentId;
            watching.providerId = movie.providerId;
            watching.title = UserHelper.getMovieTitle(movie);
            watching.language = "en";
            if (player != null) {
                watching.currentPlayTime = StringHelper.getCurrentPlayTime(player.getCurrentPosition());
            }

            new NetCom(this).putCurrentlyWatching(new NetComRunnable<ResWatching>(ResWatching.class) {
                @Override
                public void run() {

                    if(!isFinishing()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    finish();
                }
            }, watching);
        } else {
            finish();
        }
    }

    /**
     * Wraps the single id in a list, the form the delete request takes; unlike add and update, it
     * needs no movie data.
     */
    private void deleteWatchedItem(String contentWatchId) {
        ReqDeleteWatching reqDeleteWatching = new ReqDeleteWatching();
        ArrayList<String> contentWatchIds = new ArrayList<>();
        contentWatchIds.add(contentWatchId);
        reqDeleteWatching.setContentWatchId(contentWatchIds);

        new NetCom(this).deleteCurrentlyWatching(new NetComRunnable<String>(String.class) {
            @Override
            public void run() {

                if(!isFinishing()) {
                    progressBar.setVisibility(View.GONE);
                }
                finish();
            }
        }, reqDeleteWatching);
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and non-secure displays while it is visible,
     * and onStop clears it. On SDK levels above 23 the player lives from onStart to onStop,
     * because in multi-window mode a paused activity can still be visible.
     */
    @Override protected void onStart() {
        super.onStart();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    /**
     * On SDK 23 and below the player is built here and released in onPause. On newer SDKs this
     * call rebuilds the player only if onStart left none. The Cast listener is attached only while
     * the activity is resumed.
     */
    @Override protected void onResume() {
        super.onResume();
        hideSystemUi();

        if (castContext != null && castContext.getSessionManager() != null) {
            castContext.getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
        }

        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
        }
    }

    /**
     * Sticky immersive flags hide the status and navigation bars; a swipe shows them briefly
     * without leaving the mode.
     */
    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        if(playerView != null) {
            playerView.setSystemUiVisibility(PlayerView.SYSTEM_UI_FLAG_LOW_PROFILE
                    | PlayerView.SYSTEM_UI_FLAG_FULLSCREEN
                    | PlayerView.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | PlayerView.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | PlayerView.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | PlayerView.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Removing the callbacks stops the one-second clock while paused; the next READY state
     * restarts it.
     */
    @Override protected void onPause() {
        super.onPause();

        if (castContext != null && castContext.getSessionManager() != null) {
            castContext.getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);
        }

        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }

        if(durationHandler != null) {
            durationHandler.removeCallbacks(updateDurationRunnable);
        }
    }

    @Override protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * Replaces the default back handling, so the activity closes through checkWatchedFromNetwork,
     * often only after a network reply, instead of at once.
     */
    @Override
    public void onBackPressed() {
        checkWatchedFromNetwork();
    }

    /**
     * Saves position, window and play state before release, so the next initializePlayer resumes
     * there; the analytics loader is released as well and rebuilt with the next player.
     */
    private void releasePlayer() {

        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }

        if(exoPlayerLoader != null) {
            exoPlayerLoader.releaseLoader();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Buffering shows the spinner and stops the clock. READY hides the spinner, restarts the
     * clock, applies any pending seek, logs a view event and builds the subtitle list the first
     * time.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        if (playbackState == Player.STATE_BUFFERING) {
            if (progressBar != null && !isFinishing()) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if(durationHandler != null){
                durationHandler.removeCallbacks(updateDurationRunnable);
            }
        }

        if (playbackState == Player.STATE_READY) {

            if (!movie.channel) {
                // The saved position is copied and cleared before the seek is posted, so the READY
                // that follows the seek does not seek again. For example, a resume offset of 90000
                // ms seeks once to 90000 in currentWindow, after which playbackPosition is 0.
                if (playbackPosition > 0) {
                    //seek to the saved playback position once the player is ready
                    final long savedPosition = playbackPosition;
                    playbackPosition = 0;
                    mainThreadHandler.post(new Runnable() {
                        public void run() {
                            player.seekTo(currentWindow, savedPosition);
                        }
                    });
                }
            }

            if (progressBar != null && !isFinishing()) {
                progressBar.setVisibility(View.GONE);
            }

            if(durationHandler != null){
                durationHandler.post(updateDurationRunnable);
            }

            if(movie != null && movie.info != null) {
                // The event is tagged "Movie" or "Series" according to UserHelper.isMovie, with
                // the title and content id.
                UserHelper.logFacebookEvent(this, UserHelper.getMovieTitle(movie), UserHelper.isMovie(movie) ? "Movie" : "Series", movie.info.contentId);
            }

            // The scan runs only while the adapter is empty; addSubtitles always passes at least
            // one entry, so later READY events skip it.
            if(subtitlesAdapter == null || subtitlesAdapter.getItemCount() == 0) {
                addSubtitles();
            }
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * Any playback error ends the activity. Source, renderer and unexpected errors show the
     * generic video message and log their cause, other types only finish, and a null exception
     * shows the no-connection message.
     */
    @Override
    public void onPlayerError(ExoPlaybackException exoPlaybackException) {
        if (progressBar != null && !isFinishing()) {
            progressBar.setVisibility(View.GONE);
        }

        if (exoPlaybackException != null) {
            switch (exoPlaybackException.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    ToastHelper.displayErrorMessage(this, getString(R.string.generic_video_error));
                    DevLogger.error(PlayerActivity.class, exoPlaybackException.getSourceException().getMessage());
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    ToastHelper.displayErrorMessage(this, getString(R.string.generic_video_error));
                    DevLogger.error(PlayerActivity.class, exoPlaybackException.getRendererException().getMessage());
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    ToastHelper.displayErrorMessage(this, getString(R.string.generic_video_error));
                    DevLogger.error(PlayerActivity.class, exoPlaybackException.getUnexpectedException().getMessage());
                    break;
                default:
            }
        } else {
            ToastHelper.displayErrorMessage(this, getString(R.string.no_internet_connection));
        }

        finish();
    }

    /*
    Subtitles
     */
    public void addSubtitles() {
        // Collects every WebVTT format of each text renderer. For each one it records group index,
        // track index within the group, renderer index and format id, which is what playSubtitle
        // needs to rebuild the override. An entry built from the activity alone is appended last,
        // and the subtitle button is shown only when the adapter holds more than one item.
        try {
            ArrayList<GarnelixSubtitle> possibleSubtitles = new ArrayList<>();

            if(trackSelector != null) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

                if(mappedTrackInfo != null) {
                    for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);

                        // Renderer type is read from the player, because mapped track info is
                        // indexed by renderer position.
                        if(player != null && player.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT && trackGroups != null) {
                            for (int i = 0; i < trackGroups.length; i++) {
                                TrackGroup trackGroup = trackGroups.get(i);

                                if (trackGroup != null) {
                                    for (int j = 0; j < trackGroup.length; j++) {
                                        Format subtitleFormat = trackGroup.getFormat(j);

                                        if(subtitleFormat != null && subtitleFormat.sampleMimeType != null && subtitleFormat.sampleMimeType.equals(MimeTypes.TEXT_VTT)) {
                                            GarnelixSubtitle subtitle = new GarnelixSubtitle(i,j,rendererIndex,subtitleFormat.id);
                                            possibleSubtitles.add(subtitle);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            GarnelixSubtitle subtitle = new GarnelixSubtitle(this);
            possibleSubtitles.add(subtitle);

            if(subtitlesAdapter != null) {
                subtitlesAdapter.setItems(possibleSubtitles);
                subtitlesAdapter.notifyDataSetChanged();

                if(subtitlesAdapter.getItemCount() > 1) {
                    playerSubtitleButton.setVisibility(View.VISIBLE);
                } else {
                    playerSubtitleButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            DevLogger.error(PlayerActivity.class, "Exception finding subtitles");
        }
    }

    /**
     * Stores the choice without applying it and refreshes the list; the track changes only when OK
     * calls playSubtitle.
     */
    public void selectSubtitle(GarnelixSubtitle subtitle) {
        newSubtitle = subtitle;

        if(subtitlesAdapter != null) {
            subtitlesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the panel, then applies the pending choice. An off entry disables the renderer of the
     * currently playing subtitle, while a track entry sets a selection override for its group and
     * track and enables its renderer. The pending choice is cleared only when a change is actually
     * applied.
     */
    public void playSubtitle() {

        if(subtitlesView != null) {
            subtitlesView.setVisibility(View.GONE);
        }

        if(newSubtitle == null) {
            return;
        }

        try {
            if(trackSelector != null) {
                if (newSubtitle.off) {
                    if (playingSubtitle != null) {

                        DefaultTrackSelector.ParametersBuilder params = trackSelector.buildUponParameters();
                        params.setRendererDisabled(playingSubtitle.renderIndex, true);
                        trackSelector.setParameters(params.build());
                        playingSubtitle = null;
                        newSubtitle = null;
                        return;
                    }
                } else {
                    if (trackSelector.getCurrentMappedTrackInfo() != null) {
                        // The override is keyed to the renderer's current track group array, so
                        // that array is fetched fresh from the mapped info.
                        TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(newSubtitle.renderIndex);
                        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(newSubtitle.groupIndex,newSubtitle.indexWithinGroup);
                        DefaultTrackSelector.ParametersBuilder params = trackSelector.buildUponParameters();
                        params.setSelectionOverride(newSubtitle.renderIndex, trackGroups, selectionOverride);
                        params.setRendererDisabled(newSubtitle.renderIndex, false);
                        trackSelector.setParameters(params.build());

                        playingSubtitle = newSubtitle;
                        newSubtitle = null;
                    }
                }
            }
        } catch (Exception e) {
            DevLogger.error(PlayerActivity.class, "Exception playing subtitle");
        }
    }

    /**
     * Only shows the panel; choosing happens through selectSubtitle, and applying through the OK
     * button.
     */
    public void displaySubtitleList() {
        if(subtitlesView != null) {
            subtitlesView.setVisibility(View.VISIBLE);
        }
    }

    /*
    chromecast specific
     */

    private void setupCast() {
        // The shared CastContext is fetched once, and an already connected session is remembered,
        // so castMedia can use it before any new session event arrives.
        castContext = CastContext.getSharedInstance(this);

        if (castContext.getSessionManager() != null) {
            castSession = castContext.getSessionManager()
                    .getCurrentCastSession();
        }

        setupCastListener();
    }

    /**
     * Loads the stream on the receiver with the given autoplay flag and start position, and does
     * nothing when there is no session or remote client. The registered callback finishes the
     * activity on the first status update and then unregisters itself, so local playback ends once
     * the receiver reports.
     */
    private void castMedia(boolean autoPlay, long playPosition) {
        if (castSession == null) {
            return;
        }

        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {
                super.onStatusUpdated();
                finish();

                if (remoteMediaClient != null) {
                    remoteMediaClient.unregisterCallback(this);
                }
            }
        };

        remoteMediaClient.registerCallback(callback);
        remoteMediaClient.load(buildMediaInfo(), new MediaLoadOptions.Builder()
                .setAutoplay(autoPlay)
                .setPlayPosition(playPosition)
                .build());
    }

    /**
     * Returns null when there is no mobile URL. The first non-empty image among carousel, screen,
     * large, medium and small poster is attached, prefixed with Defines.IMAGE_URL_PREFIX. The
     * stream is declared as buffered HLS, with the analytics object as custom data.
     */
    private MediaInfo buildMediaInfo() {
        if (movie != null && movie.streamUrls != null && TextUtil.isNotNullEmpty(movie.streamUrls.mobile)) {
            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            if (movie.info != null) {
                movieMetadata.putString(MediaMetadata.KEY_TITLE, UserHelper.getMovieTitle(movie));
            }

            if (movie.imageUrls != null) {
                if (!TextUtils.isEmpty(movie.imageUrls.carousel)) {
                    movieMetadata.addImage(new WebImage(Uri.parse(Defines.IMAGE_URL_PREFIX + movie.imageUrls.carousel)));
                } else if (!TextUtils.isEmpty(movie.imageUrls.screen)) {
                    movieMetadata.addImage(new WebImage(Uri.parse(Defines.IMAGE_URL_PREFIX + movie.imageUrls.screen)));
                } else if (!TextUtils.isEmpty(movie.imageUrls.posterLarge)) {
                    movieMetadata.addImage(new WebImage(Uri.parse(Defines.IMAGE_URL_PREFIX + movie.imageUrls.posterLarge)));
                } else if (!TextUtils.isEmpty(movie.imageUrls.posterMedium)) {
                    movieMetadata.addImage(new WebImage(Uri.parse(Defines.IMAGE_URL_PREFIX + movie.imageUrls.posterMedium)));
                } else if (!TextUtils.isEmpty(movie.imageUrls.posterSmall)) {
                    movieMetadata.addImage(new WebImage(Uri.parse(Defines.IMAGE_URL_PREFIX + movie.imageUrls.posterSmall)));
                }
            }

            return new MediaInfo.Builder(movie.streamUrls.mobile)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("application/x-mpegurl")
                    .setMetadata(movieMetadata)
                    .setCustomData(akamaiDataObject)
                    .build();
        }

        return null;
    }

    /**
     * Of all the session callbacks, only start and resume act; both route to
     * onApplicationConnected.
     */
    private void setupCastListener() {
        sessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override public void onSessionEnded(CastSession session, int error) {
            }

            @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            @Override public void onSessionResumeFailed(CastSession session, int error) {
            }

            @Override public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override public void onSessionStartFailed(CastSession session, int error) {
            }

            @Override public void onSessionStarting(CastSession session) {
            }

            @Override public void onSessionEnding(CastSession session) {
            }

            @Override public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override public void onSessionSuspended(CastSession session, int reason) {
            }

            // When the local player is READY, playback is handed over mid-stream: the player
            // pauses and casting starts from its current position, for example 600000 ms.
            // Otherwise casting starts at 0.
            private void onApplicationConnected(CastSession castSession) {
                PlayerActivity.this.castSession = castSession;
                if (player != null && player.getPlaybackState() == Player.STATE_READY) {
                    player.setPlayWhenReady(false);
                    castMedia(true, player.getCurrentPosition());
                } else {
                    castMedia(true, 0);
                }
            }
        };
    }

}
