package stubs.cast;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the Google Play services part of Cast, which is absent under Robolectric (there the
 * real CastContext.getSharedInstance throws). A Robolectric shadow, listed in robolectric.properties:
 * one CastContext per application, with the options of the manifest's OptionsProvider and a
 * SessionManager whose sessions are started by SessionManager.startSession (ShadowSessionManager).
 */
@Implements(CastContext.class)
public class ShadowCastContext {

    private static CastContext sharedInstance;
    private static Context sharedApplication;

    private CastOptions castOptions;
    private SessionManager sessionManager;

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sharedInstance == null || sharedApplication != application) {
            CastContext castContext = Shadow.newInstanceOf(CastContext.class);
            ShadowCastContext shadow = Shadow.extract(castContext);
            shadow.castOptions = loadCastOptions(application);
            shadow.sessionManager = Shadow.newInstanceOf(SessionManager.class);
            sharedInstance = castContext;
            sharedApplication = application;
        }
        return sharedInstance;
    }

    private static CastOptions loadCastOptions(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String providerName = metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
            OptionsProvider provider = (OptionsProvider) Class.forName(providerName).newInstance();
            return provider.getCastOptions(context);
        } catch (Exception e) {
            throw new IllegalStateException("No usable " + CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY + " in the manifest", e);
        }
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return castOptions;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId()))
                .build();
    }
}
