package net.norritix.ayatruqyah;

import android.os.AsyncTask;

/**
 * Looks up a track's info off the main thread and reports it exactly once, from the worker
 * thread: an invalid TrackInfo when the lookup fails.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {

    private final TrackInfoReceiver receiver;

    protected TrackInfoLoader(TrackInfoReceiver receiver) {
        this.receiver = receiver;
    }

    /** The lookup itself; may throw, which counts as a failure. */
    protected abstract TrackInfo load(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(P... sources) {
        TrackInfo info;
        try {
            // Only the first source is looked up. With none, the index error is caught and becomes
            // an invalid result.
            info = this.load(sources[0]);
        } catch (Exception e) {
            info = new TrackInfo(false);
        }
        // Reported on the worker thread, even if the task was cancelled, before onPostExecute
        // runs.
        this.receiver.reportTrackInfo(info);
        return info;
    }
}
