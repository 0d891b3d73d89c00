package com.garnelix;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;

/**
 * Starts the Facebook SDK (the login screens' LoginManager, the app events) and Picasso with the
 * app. On a device their own content providers do this; not every host creates providers.
 */
public class GarnelixApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on the main thread before any activity is created, so the login screens find the
        // SDK already initialised.
        FacebookSdk.sdkInitialize(getApplicationContext());
        try {
            // Set once here, before any Picasso.get(). A second setSingletonInstance throws
            // IllegalStateException, which is caught below.
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // Already set: a host that starts the app again in the same process (tests) keeps it.
        }
    }
}
