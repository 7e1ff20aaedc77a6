package net.norritix.ayatruqyah;

/**
 * What the episode list needs of the download cache: each episode's status and saved position.
 */
public interface AudioCacheApi {

    int getProgress(String item);

    CacheItem.CacheStatus getItemState(String fromUri);

    interface StatusListener {
        /**
         * Told the new status, keyed by the episode's source uri.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
