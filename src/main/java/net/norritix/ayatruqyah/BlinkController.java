package net.norritix.ayatruqyah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), e.g. to blink a
 * label.
 */
public class BlinkController {

    /**
     * Counted from the end of task.run(), so a slow task stretches the period.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting from inside the tick keeps the chain going until stop() removes the
            // pending post.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start does not run the task twice as often. */
    public void start() {
        // Dropping the pending tick first keeps a single chain alive, so a repeated start()
        // restarts the cycle.
        this.handler.removeCallbacks(this.tick);
        this.handler.post(this.tick);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
