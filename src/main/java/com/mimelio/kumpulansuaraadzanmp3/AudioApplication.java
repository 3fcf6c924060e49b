/*
 * Application subclass that stores its application context in a static field during onCreate, so
 * static helpers can reach resources and storage without being passed a context.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for the helpers that are called
 * without one: ConnectivityChecker and AudioCacheMap.
 */
public class AudioApplication extends Application {

    private static Context context;

    /** The application context, set before any activity or service is created. */
    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
