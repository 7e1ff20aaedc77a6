package net.norritix.ayatruqyah;

import android.content.Context;

import java.io.Serializable;

/**
 * One episode's entry in the download cache: its file (a name in the cache directory), its status,
 * whether the file is kept (pinned) and the playback position saved for it.
 */
public class CacheItem implements Serializable {
    /**
     * Kept fixed so entries serialized before still read back after fields change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to "", never null, so a fresh entry's name can be used without a null check.
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean pinned;
    public int progress;

    /** A fresh entry standing for "not in the cache". */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        /**
         * A string resource id, looked up on each call so the text follows the context's locale.
         */
        private final int description;

        CacheStatus(int description) {
            this.description = description;
        }

        public String getDescription(Context context) {
            return context.getString(this.description);
        }
    }
}
