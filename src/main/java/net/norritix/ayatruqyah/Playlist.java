/*
 * Keeps an ordered list of AudioItems with a cursor, currentIndex, that is -1 when no track is
 * current. previous and next move the cursor in list order. next also reads repeatMode, while
 * shuffleMode is only carried through building and saving. Builder gathers settings and tracks for
 * the private constructor, which copies them and checks the saved trackIndex against the list.
 * PlaylistLoader writes the current index back as trackIndex, so a reloaded playlist resumes
 * there. PlaylistExpander is meant to run on a worker thread: its volatile flags let another
 * thread watch its progress and cancel it.
 */
package net.norritix.ayatruqyah;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current track (-1 for none), its repeat and shuffle modes
 * and the screen that shows a track. Made by Builder from the app's track arrays, by
 * PlaylistExpander from podcast feeds, and saved and loaded as JSON by PlaylistLoader.
 */
public class Playlist {

    /**
     * This tag is both the log tag and the name checked by isLoggingEnabled.
     */
    private static final String TAG = "Playlist";
    /**
     * Elements in this namespace get the "itunes:" prefix in parseFeed, whatever prefix the feed
     * itself declares, so "itunes:duration" matches in every feed.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asks for another track; AUTOMATIC: the current one has ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** Where the tracks come from: the app's track arrays. */
    public enum Origin { MANUAL }

    public String id;
    public String title;
    /** The asset folder of the tracks: the key's part before its last '/'. */
    public String folder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * This field is not written by PlaylistLoader, so a loaded playlist always starts as Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String activityClassName;
    /** The simple class name of activityClassName; empty, never null, when there is none. */
    public String activityName;
    public String author;
    public String summary;
    public String category;
    public String artwork;
    public String date;
    /** The track and position (ms) to go on from, as saved. */
    public int trackIndex;
    public int trackPosition;

    private final List<AudioItem> items;
    private int currentIndex;

    private Playlist(Builder builder) {
        this.id = builder.key;
        this.title = builder.title;
        // For example, "shows/daily/list" has its last slash at 11, so folder is "shows/daily".
        // "list" and "/list" give null, because their slash index is -1 or 0.
        int slash = (this.id == null) ? -1 : this.id.lastIndexOf('/');
        this.folder = (slash > 0) ? this.id.substring(0, slash) : null;
        this.repeatMode = builder.repeatMode;
        this.shuffleMode = builder.shuffleMode;
        this.activityClassName = builder.detailActivityClassName;
        // For example, "a.b.DetailActivity" gives "DetailActivity". A name with no dot stays
        // whole, since lastIndexOf gives -1 and substring(0) is taken.
        this.activityName = (this.activityClassName == null) ? ""
                : this.activityClassName.substring(this.activityClassName.lastIndexOf('.') + 1);
        this.author = builder.author;
        this.summary = builder.summary;
        this.category = builder.category;
        this.artwork = builder.artwork;
        this.date = builder.date;
        this.trackIndex = builder.trackIndex;
        this.trackPosition = builder.trackPosition;
        // The builder's list is copied, so adding to the builder later does not change this
        // playlist.
        this.items = new ArrayList<AudioItem>(builder.items);
        // A saved index outside the list, such as 5 with 3 tracks, leaves no current track.
        // trackIndex itself keeps the raw value.
        this.currentIndex = this.isValidIndex(this.trackIndex) ? this.trackIndex : -1;
    }

    /** The item at this index, null when out of range. */
    public AudioItem get(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return this.get(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** Makes this index current; an index out of range leaves no current track. */
    public void setCurrentIndex(int index) {
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public boolean isCurrent(int index) {
        // An index of -1 is never current, even while currentIndex is -1.
        return this.isValidIndex(index) && index == this.currentIndex;
    }

    public int size() {
        return this.items.size();
    }

    public String getUri(int index) {
        AudioItem item = this.get(index);
        return (item == null) ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            // The first match by isSameAs wins.
            if (this.items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first track
            // whose uri is null.
            if (TextUtils.equals(this.items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), perhaps in another version. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(this.id, other.id);
    }

    /**
     * This very playlist object. A reloaded or expanded copy is another one, even with the same
     * tracks: it lacks this one's current track, which the list screen then moves over to it.
     */
    public boolean isIdentical(Playlist other) {
        return other == this;
    }

    /** Moves to the track before, from the first to the last; returns the new index. */
    public int previous() {
        if (!this.items.isEmpty()) {
            // Wraps whatever repeatMode is, and moves from no current track to the last one. For
            // example, with 4 tracks, index 0 or -1 becomes 3.
            this.currentIndex = (this.currentIndex > 0) ? this.currentIndex - 1 : this.items.size() - 1;
            return this.currentIndex;
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index. A manual advance wraps from the last track
     * to the first. An automatic one follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps,
     * OFF returns -1 after the last track and leaves the current index as it is.
     */
    public int next(TrackAdvance advance) {
        if (this.items.isEmpty()) {
            return -1;
        }
        boolean automatic = advance == TrackAdvance.AUTOMATIC;
        // ONE_TRACK only holds while a track is current. With none, the code falls through to a
        // normal advance.
        if (automatic && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        // From no current track (-1), next is 0, so the first advance lands on the first track.
        int next = this.currentIndex + 1;
        if (next >= this.items.size()) {
            // For example, with 3 tracks and current 2, an AUTOMATIC advance under OFF returns -1
            // and currentIndex stays 2.
            if (automatic && this.repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
        }
        this.currentIndex = next;
        return next;
    }

    /** True when one of the tracks the arrays name is a podcast feed to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Arrays of unequal length are compared only up to the shorter one, and an entry with an
        // empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private static String at(String[] values, int index) {
        // A missing entry reads as "", so title or description arrays shorter than the file array
        // do not throw. index must not be negative.
        return (values != null && index < values.length) ? values[index] : "";
    }

    /** Collects a playlist's settings and tracks; build() makes it (null when making failed). */
    public static class Builder {
        public String key;
        public Origin origin = Origin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        String title;
        String author;
        String summary;
        String category;
        String artwork;
        String date;
        /**
         * -1 means no saved track. The constructor turns any index outside the list into no
         * current track.
         */
        int trackIndex = -1;
        int trackPosition;
        final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Set by PlaylistExpander on a fetch error or a cancel; build then returns null.
         */
        boolean failed;

        /**
         * The context is not kept, and PlaylistExpander passes null.
         */
        public Builder(Context context) {
        }

        /** Adds the tracks the four arrays name, as they are (a feed stays one track). */
        public Builder loadTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileList = resources.getStringArray(files);
            String[] titleList = resources.getStringArray(titles);
            String[] descriptionList = resources.getStringArray(descriptions);
            String[] typeList = resources.getStringArray(types);
            // The file array sets the track count. Missing titles, descriptions and types come
            // back as "" from at.
            for (int i = 0; i < fileList.length; i++) {
                this.items.add(new AudioItem(fileList[i], at(titleList, i), at(descriptionList, i),
                        AudioItem.Type.of(at(typeList, i))));
            }
            return this;
        }

        public Playlist build() {
            return this.failed ? null : new Playlist(this);
        }
    }

    /** Saves a playlist as JSON in the app's files dir, or loads one from there. */
    public static class PlaylistLoader {

        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** When the loaded or saved file was written (ms since the epoch). */
        public long timestamp;
        /**
         * volatile, so a state written on another thread, such as CANCELLED set through this
         * public field, is seen by a thread inside load.
         */
        public volatile State state = State.IDLE;

        private Playlist playlist;
        private JSONObject json;

        /** A loader for reading. */
        public PlaylistLoader() {
        }

        /** A loader for writing this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; FileNotFoundException when there is no such file. */
        public void load(Context context, String name) throws IOException {
            // A loader that is already cancelled returns at once: state stays CANCELLED and json
            // stays null.
            if (this.isCancelled()) {
                return;
            }
            this.state = State.LOADING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The cancel check comes first in the condition, so no read starts after a cancel.
                for (int n; !this.isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Cancelled in mid-read: state stays CANCELLED and nothing is parsed, so a later
                // toPlaylist fails.
                if (this.isCancelled()) {
                    return;
                }
                // Decoded as UTF-8, which is how save encodes it. A file without "timestamp"
                // throws JSONException and ends in FAILED.
                this.json = new JSONObject(out.toString("UTF-8"));
                this.timestamp = this.json.getLong("timestamp");
                this.state = State.LOADED;
            } catch (IOException | JSONException e) {
                // failed sets FAILED. It passes IOExceptions, FileNotFoundException included,
                // through as they are, and wraps a JSONException in an IOException.
                throw this.failed(e);
            }
        }

        /** The playlist the loaded file holds. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (this.json == null) {
                throw this.failed(new IOException("no playlist loaded"));
            }
            try {
                Builder builder = new Builder(context);
                builder.key = this.json.getString("id");
                // org.json's put drops a key whose value is null, so fields saved as null are
                // absent from the file and read back as null here.
                builder.title = this.json.optString("title", null);
                // valueOf throws IllegalArgumentException for a name that is not a constant. The
                // catch below turns that into FAILED.
                builder.repeatMode = RepeatMode.valueOf(this.json.optString("repeatMode", "OFF"));
                builder.shuffleMode = ShuffleMode.valueOf(this.json.optString("shuffleMode", "SEQUENTIAL"));
                builder.detailActivityClassName = this.json.optString("activityClassName", null);
                builder.author = this.json.optString("author", null);
                builder.summary = this.json.optString("summary", null);
                builder.category = this.json.optString("category", null);
                builder.artwork = this.json.optString("artwork", null);
                builder.date = this.json.optString("date", null);
                // This is the index save took from getCurrentIndex. The constructor checks it
                // against the loaded items.
                builder.trackIndex = this.json.optInt("trackIndex", -1);
                builder.trackPosition = this.json.optInt("trackPosition", 0);
                JSONArray tracks = this.json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null),
                            track.optString("title", null), track.optString("description", null),
                            AudioItem.Type.of(track.optString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.date = track.optString("date", null);
                    item.duration = track.optInt("duration", 0);
                    builder.items.add(item);
                }
                // Nothing here sets builder.failed, so this returns a playlist.
                return builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw this.failed(e);
            }
        }

        /** Writes the playlist, with the current time as its timestamp. */
        public void save(Context context, String name) throws IOException {
            // Unlike load, save has no cancel check. A cancel set before it is overwritten by
            // SAVING.
            this.state = State.SAVING;
            Playlist p = this.playlist;
            try {
                JSONArray tracks = new JSONArray();
                // Items are written in list order, so each one's index, and so the saved
                // trackIndex, still matches after a load.
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist)
                            .put("date", item.date).put("duration", item.duration));
                }
                // The same time goes into the file and into this field, so a later load of this
                // file reads back this value.
                this.timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", this.timestamp).put("id", p.id)
                        .put("title", p.title).put("repeatMode", p.repeatMode.name())
                        .put("shuffleMode", p.shuffleMode.name())
                        .put("activityClassName", p.activityClassName).put("author", p.author)
                        .put("summary", p.summary).put("category", p.category)
                        .put("artwork", p.artwork).put("date", p.date)
                        .put("trackIndex", p.getCurrentIndex()).put("trackPosition", p.trackPosition)
                        .put("items", tracks);
                // MODE_PRIVATE replaces any earlier contents of the file.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                this.state = State.SAVED;
            } catch (IOException | JSONException e) {
                throw this.failed(e);
            }
        }

        public boolean isLoading() {
            return this.state == State.LOADING;
        }

        public boolean isSaving() {
            return this.state == State.SAVING;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == State.FAILED;
        }

        private IOException failed(Exception e) {
            this.state = State.FAILED;
            return (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Makes a playlist from the track arrays, fetching each podcast feed over HTTP: every RSS item
     * with an enclosure becomes an episode. A failed fetch makes build() return null.
     */
    public static class PlaylistExpander {
        public String author;
        public String summary;
        public String category;
        public String artwork;
        public String date;
        public int trackIndex = -1;
        public int trackPosition;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final String id;
        private final String title;
        /**
         * These flags are volatile because expand runs on one thread while cancel, isStarted and
         * isExpanding are called from others.
         */
        private volatile boolean started;
        private volatile boolean expanding;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.started = true;
            // null is fine here, because the Builder constructor ignores its context.
            Builder builder = new Builder(null);
            builder.key = this.id;
            builder.title = this.title;
            builder.repeatMode = this.repeatMode;
            builder.shuffleMode = this.shuffleMode;
            builder.author = this.author;
            builder.summary = this.summary;
            builder.category = this.category;
            builder.artwork = this.artwork;
            builder.date = this.date;
            builder.trackIndex = this.trackIndex;
            builder.trackPosition = this.trackPosition;
            try {
                // A cancel is checked before each entry, so the entries after it are skipped.
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.of(at(types, i));
                    if (type == AudioItem.Type.PODCAST) {
                        // expanding is reset only in the finally below, so it stays true from the
                        // first feed until expand returns, later non-feed entries included.
                        this.expanding = true;
                        this.readFeed(files[i], builder);
                    } else {
                        builder.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // Items already added stay in the builder, but failed makes build return null.
                Log.w(TAG, "Could not expand " + this.id, e);
                builder.failed = true;
            } finally {
                this.expanding = false;
                this.started = false;
            }
            // A cancel fails the builder even when no error occurred, so a cancelled expansion
            // never builds a partial playlist.
            builder.failed |= this.cancelled;
            return builder;
        }

        private void readFeed(String url, Builder builder) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A connect or read that takes longer than 15 s throws SocketTimeoutException, an
            // IOException, which fails the whole expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                // Only 200 is taken. Any other code, e.g. 304 or 404, fails the whole expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // The whole body is buffered before parsing, and a cancel stops the reading
                    // between chunks.
                    for (int n; !this.cancelled && (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // A feed cancelled while it downloads adds no episodes.
                if (!this.cancelled) {
                    this.parseFeed(body.toByteArray(), builder);
                }
            } finally {
                connection.disconnect();
            }
        }

        private void parseFeed(byte[] feed, Builder builder) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration or the byte order
            // mark.
            parser.setInput(new ByteArrayInputStream(feed), null);
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !this.cancelled;
                    event = parser.next()) {
                String space = parser.getNamespace();
                String name = (space == null || space.isEmpty()) ? parser.getName()
                        : (ITUNES.equals(space) ? "itunes:" : space + ":") + parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        // A new <item> starts a fresh episode. Only enclosures and texts from
                        // inside an item go into it.
                        episode = new AudioItem(null, null, null, AudioItem.Type.AUDIO);
                    } else if ("enclosure".equals(name) && episode != null) {
                        // A second enclosure in the same item replaces the first url.
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name) || "description".equals(name) || "pubDate".equals(name)
                            || "itunes:duration".equals(name) || "itunes:author".equals(name)) {
                        // nextText moves the parser to the element's END_TAG, so the loop's next()
                        // goes on after it. An element with child elements makes nextText throw
                        // XmlPullParserException, which fails the expansion.
                        String text = parser.nextText().trim();
                        if (episode == null) {
                            // Only the first title outside items is kept as the channel title, so
                            // later ones, such as an image's title, are ignored.
                            if ("title".equals(name) && channelTitle == null) {
                                channelTitle = text;
                            } else if ("itunes:author".equals(name)) {
                                channelAuthor = text;
                            }
                        } else if ("title".equals(name)) {
                            episode.title = text;
                        } else if ("description".equals(name)) {
                            episode.description = text;
                        } else if ("pubDate".equals(name)) {
                            episode.date = text;
                        } else if ("itunes:duration".equals(name)) {
                            episode.duration = seconds(text);
                        } else {
                            // Only itunes:author reaches this branch.
                            episode.artist = text;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name) && episode != null) {
                    // An item without an enclosure url is dropped.
                    if (episode.uri != null) {
                        episode.album = channelTitle;
                        // An item's own itunes:author comes first. The channel's is used only when
                        // the item has none.
                        if (episode.artist == null) {
                            episode.artist = channelAuthor;
                        }
                        builder.items.add(episode);
                    }
                    episode = null;
                }
            }
        }

        /** "1:02:03", "62:03" or "3723" as seconds; 0 when unreadable. */
        private static int seconds(String text) {
            // Each part shifts the total by 60, e.g. "1:02:03" gives ((0·60+1)·60+2)·60+3 = 3723.
            // "" or "1:xx" gives 0, because parseInt throws.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** True from the start of expand until it returns. */
        public boolean isStarted() {
            return this.started;
        }

        /** True while a feed is being fetched. */
        public boolean isExpanding() {
            return this.expanding;
        }

        /**
         * Only the flag is set. It is read between entries, reads and parser events, so a blocking
         * connect or read ends first, or times out after 15 s.
         */
        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }
    }
}
