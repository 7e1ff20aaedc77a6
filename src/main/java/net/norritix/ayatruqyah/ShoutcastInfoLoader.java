/*
 * load reads at most about 8 KB of the host's status page, strips the HTML tags and splits the
 * remaining text on commas to fill a valid TrackInfo. Fewer than six fields gives an invalid
 * result. A field that is not a number throws NumberFormatException, which the base loader also
 * reports as a failure.
 */
package net.norritix.ayatruqyah;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, /7.html on the stream's host:
 * "current,status,peak,max,unique,bitrate,title" inside the page's body.
 */
public class ShoutcastInfoLoader extends TrackInfoLoader<String> {

    public ShoutcastInfoLoader(TrackInfoReceiver receiver) {
        super(receiver);
    }

    @Override
    protected TrackInfo load(String streamUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        // Shoutcast answers a browser with the page, other clients with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        StringBuilder page = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            // The size cap is checked before each line is read, so the last line appended may take
            // the page past 8192 characters.
            for (String line; page.length() < 8192 && (line = in.readLine()) != null; ) {
                page.append(line);
            }
        } finally {
            connection.disconnect();
        }
        // The split limit of 7 keeps any commas in the title, e.g. "3,1,10,100,5,128,A, B" gives
        // the title "A, B".
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return new TrackInfo(false);
        }
        TrackInfo info = new TrackInfo(true);
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.streamTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
