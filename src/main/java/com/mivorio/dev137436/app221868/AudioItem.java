package com.mivorio.dev137436.app221868;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its type comes from the station's track_types array, where each entry
 * is one of "live", "file", "asset" or "feed".
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A live stream (a SHOUTCAST-style station): it has no end and cannot be cached. */
        LIVE,
        /** An audio file on the web. */
        FILE,
        /** An audio file in the app's assets, under the playlist's folder when it has one. */
        ASSET,
        /** A podcast RSS feed: expanding the playlist replaces it by the feed's episodes. */
        FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        public boolean isExpandable() {
            return this == FEED;
        }

        /** Reads a track_types entry; a name that is not a Type makes valueOf throw. */
        public static Type fromName(String name) {
            // trim and upper-casing let " live" or "Asset" match; Locale.US keeps the i in "live"
            // and "file" from becoming a dotted capital in a Turkish locale.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * FILE keeps type non-null; every text field is empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.FILE);

    public final String title;
    public final String description;
    public final String uri;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    public AudioItem(String title, String description, String uri, String album, String artist, String year,
            Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    /** The shared item with no uri, which is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is a web address (http or https). */
    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a web address that is not an asset; the screens leave live streams out themselves. */
    public boolean isDownloadable() {
        return !isAsset() && isUrl();
    }

    /** The same track: every field is equal. */
    public boolean isSameAs(AudioItem other) {
        // Type is compared first, then every text field, with null equal only to null.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
                && TextUtils.equals(album, other.album) && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(year, other.year);
    }

    /** Like isSameAs, where two nulls are the same too. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Sent by name, because valueOf on the reading side needs the exact constant name.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the order of
            // writeToParcel.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
