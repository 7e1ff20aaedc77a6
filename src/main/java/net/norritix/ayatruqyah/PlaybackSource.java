package net.norritix.ayatruqyah;

/**
 * Where an episode is played from: streamed from its uri, or downloaded first.
 */
public enum PlaybackSource {
    STREAM,
    DOWNLOAD
}
