package net.norritix.ayatruqyah;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset, a local file, a remote file or stream, or a podcast
 * episode. Parcelable, so services can send it in broadcasts and intents.
 */
public class AudioItem implements Parcelable {

    /** The track types the track arrays name (in lower case). */
    public enum Type {
        /**
         * Type names travel in parcels as strings and are read back with valueOf, so renaming one
         * breaks parcels between versions of the app.
         */
        AUDIO, DEMO, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The type a track array names; AUDIO when it names none. */
        static Type of(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // Unknown or null names fall back to AUDIO instead of failing.
            return AUDIO;
        }
    }

    /**
     * A shared instance with public fields: changing one changes every empty item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String album;
    public String artist;
    public String date;
    public String uri;
    public String description;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track"; its uri, title and description are empty, not null. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** An asset of the app: a uri without scheme, relative to the playlist folder. */
    public boolean isAsset() {
        return this.uri != null && this.uri.length() > 0 && !this.uri.contains(":")
                && !this.uri.startsWith("/");
    }

    public boolean isRemote() {
        // Only http and https count; other schemes are neither remote nor local.
        return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        // A "file:" uri or an absolute path; an asset never matches, as it has no colon and no
        // leading slash.
        return this.uri != null && (this.uri.startsWith("file:") || this.uri.startsWith("/"));
    }

    public boolean canStream() {
        // Only non-live remote tracks stream; type must not be null here.
        return this.isRemote() && !this.type.isLive();
    }

    public boolean isDemo() {
        return this.type == Type.DEMO;
    }

    /** The same track: same uri and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, type and the other fields are ignored; a null uri and title on both sides
        // count as the same.
        return other != null && TextUtils.equals(this.uri, other.uri)
                && TextUtils.equals(this.title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel exactly.
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.type.name());
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.date);
        out.writeInt(this.duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
