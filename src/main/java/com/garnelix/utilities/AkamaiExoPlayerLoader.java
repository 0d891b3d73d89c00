package com.garnelix.utilities;

import android.content.Context;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Akamai's media analytics loader: Akamai's SDK is not available to this build. It is
 * the player's AnalyticsListener and the media source's MediaSourceEventListener, keeps the beacon
 * settings, the custom data and the player it is given, and sends nothing anywhere.
 */
public class AkamaiExoPlayerLoader implements AnalyticsListener, MediaSourceEventListener {

    private Context context;
    private String beaconUrl;
    private boolean javaScript;
    private Map<String, String> data = new HashMap<>();
    private SimpleExoPlayer player;
    private String contentUrl;

    public AkamaiExoPlayerLoader(Context context, String beaconUrl, boolean javaScript) {
        // Application context, so holding this loader does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.beaconUrl = beaconUrl;
        this.javaScript = javaScript;
    }

    /**
     * A later value replaces an earlier one under the same key.
     */
    public void setData(String key, String value) {
        data.put(key, value);
    }

    public void initializeLoader(SimpleExoPlayer player, String contentUrl) {
        this.player = player;
        this.contentUrl = contentUrl;
    }

    /**
     * Only the player is dropped; the custom data, beacon settings and contentUrl are kept.
     */
    public void releaseLoader() {
        player = null;
    }
}
