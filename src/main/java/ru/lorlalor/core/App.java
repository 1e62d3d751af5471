package ru.lorlalor.core;

import android.app.Application;
import android.content.Context;

/**
 * Application class named in the manifest. It is created before any activity or service, so
 * getContext() is set by the time Constants initialises, even when a push service starts the
 * process cold.
 */
public class App extends Application {

    private static volatile Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
