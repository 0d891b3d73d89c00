package stubs.cast;

import android.content.Intent;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import sun.reflect.ReflectionFactory;

/**
 * Stand-in for the Google Play services part of Cast (absent under Robolectric): the SessionManager
 * of ShadowCastContext. startSession starts a Cast session on a stand-in receiver at once and tells
 * the registered listeners, as picking a Cast device does on a phone. CastSession's constructor
 * needs Play services (and Robolectric cannot instrument it), so the session is allocated without
 * it and given a ShadowRemoteMediaClient as its receiver.
 */
@Implements(SessionManager.class)
public class ShadowSessionManager {

    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;

    @Implementation
    protected CastSession getCurrentCastSession() {
        return currentSession;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    @Implementation
    protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    @Implementation
    protected void startSession(Intent intent) {
        currentSession = newCastSession();
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(currentSession);
            listener.onSessionStarted(currentSession, sessionId);
        }
    }

    private static CastSession newCastSession() {
        try {
            CastSession session = (CastSession) ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(CastSession.class, Object.class.getDeclaredConstructor())
                    .newInstance();
            for (Field field : CastSession.class.getDeclaredFields()) {
                if (field.getType() == RemoteMediaClient.class) {
                    field.setAccessible(true);
                    field.set(session, Shadow.newInstanceOf(RemoteMediaClient.class));
                }
            }
            return session;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
