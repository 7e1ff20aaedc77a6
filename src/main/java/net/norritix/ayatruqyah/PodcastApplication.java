package net.norritix.ayatruqyah;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the classes that are given none
 * (AudioCacheMap, NetworkUtil).
 */
public class PodcastApplication extends Application {

    /**
     * Null until onCreate runs. It holds the application context, so no activity is kept alive
     * through it.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
