package net.norritix.ayatruqyah;

/**
 * Told the result of a TrackInfoLoader, on the loader's worker thread.
 */
public interface TrackInfoReceiver {
    /**
     * Runs off the main thread, so views must not be touched here directly.
     */
    void reportTrackInfo(TrackInfo info);
}
