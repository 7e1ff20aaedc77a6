package net.norritix.ayatruqyah;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. once an interstitial ad closes.
 */
public class StartActivityAction implements Runnable {

    /**
     * The activity stays reachable for as long as this action is held.
     */
    private final Activity activity;
    private final Intent intent;

    public StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        this.activity.startActivity(this.intent);
    }
}
