package stubs.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play services part of Cast (absent under Robolectric): the receiver of a
 * Cast session. load keeps the MediaInfo (read back with getMediaInfo) and answers with a status
 * update to the registered callbacks on the main thread; it hands back no PendingResult.
 */
@Implements(RemoteMediaClient.class)
public class ShadowRemoteMediaClient {

    private final List<RemoteMediaClient.Callback> callbacks = new ArrayList<>();
    private MediaInfo mediaInfo;

    @Implementation
    protected void registerCallback(RemoteMediaClient.Callback callback) {
        callbacks.add(callback);
    }

    @Implementation
    protected void unregisterCallback(RemoteMediaClient.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options) {
        this.mediaInfo = mediaInfo;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (RemoteMediaClient.Callback callback : new ArrayList<>(callbacks)) {
                    callback.onStatusUpdated();
                }
            }
        });
        return null;
    }

    @Implementation
    protected MediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
