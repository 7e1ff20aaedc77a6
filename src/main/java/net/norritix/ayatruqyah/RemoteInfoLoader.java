package net.norritix.ayatruqyah;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a remote track answers (an HTTP HEAD request). A file carries no info beyond the
 * track's own data, so success is TrackInfo.empty().
 */
public class RemoteInfoLoader extends TrackInfoLoader<String> {

    public RemoteInfoLoader(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected TrackInfo load(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // HEAD asks for the headers only, so the track's data is not downloaded.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any final status below 400 counts as reachable. A 4xx or 5xx gives an invalid
            // TrackInfo, and a timeout throws, which also counts as failure.
            return connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? TrackInfo.empty() : new TrackInfo(false);
        } finally {
            connection.disconnect();
        }
    }
}
