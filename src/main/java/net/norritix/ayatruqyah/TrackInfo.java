package net.norritix.ayatruqyah;

/**
 * What a track info lookup found. empty() is the valid answer "nothing beyond the track's own
 * data"; an invalid one means the lookup failed.
 */
public class TrackInfo {

    /**
     * One instance is shared. Setting fields on empty()'s result would change it for every caller.
     */
    private static final TrackInfo EMPTY = new TrackInfo(true);

    /** Stream status: 0 offline, else online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Filled only within the package. A null value reads as "".
     */
    String streamTitle;
    /**
     * Fixed at construction. A loader marks a failure only through this flag.
     */
    private final boolean valid;

    TrackInfo(boolean valid) {
        this.valid = valid;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The title the stream plays now, "" when none. */
    public String getStreamTitle() {
        return this.streamTitle != null ? this.streamTitle : "";
    }

    public boolean isValid() {
        return this.valid;
    }
}
