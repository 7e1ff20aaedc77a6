package net.norritix.ayatruqyah;

import android.content.res.AssetFileDescriptor;

/**
 * Checks that an asset track can be read. An asset carries no info beyond the track's own data,
 * so success is TrackInfo.empty(). Closes the descriptor.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetInfoLoader(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor fd) throws Exception {
        try {
            // A zero-length asset counts as unreadable and gives TrackInfo(false), not an
            // exception.
            return fd.getLength() != 0 ? TrackInfo.empty() : new TrackInfo(false);
        } finally {
            // Closed on both paths, including when getLength throws.
            fd.close();
        }
    }
}
