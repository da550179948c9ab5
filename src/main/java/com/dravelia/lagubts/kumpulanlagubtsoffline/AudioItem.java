/*
 * Describes one playable track: where a player reads it from, whether it can be downloaded or
 * shared, and how it is compared and passed between components. The Type picks the source (an
 * asset, a cached file or a URL), and isDownloadable and isShareable combine that type with
 * whether the uri is an http(s) address. There are two kinds of equality: isSame compares only
 * normalized uris and ignores case, to find the same track across lists, while equals and hashCode
 * compare every field exactly. The Parcelable methods write and read the fields in one fixed
 * order, with the type stored as its enum name.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a {@link Playlist}. For a bundled track the uri is the file name inside the playlist's asset folder; otherwise it is a
 * path or an address.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track. The track_types array resource holds these names.
     */
    public enum Type {
        // A file bundled in the assets, under the playlist's folder.
        ASSET,
        // A file at a path or an http(s) address; remote ones can be downloaded into the cache.
        FILE,
        // A stream with no end, which can't be downloaded or set as a ringtone.
        LIVE_STREAM;

        /**
         * True only for LIVE_STREAM; ASSET and FILE both give false.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String composer;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file: only those go into the download cache.
     */
    public boolean isDownloadable() {
        return type == Type.FILE && isHttp(uri);
    }

    /**
     * Only an http(s) address means something to whoever the track is shared with.
     */
    public boolean isShareable() {
        return isHttp(uri);
    }

    private static boolean isHttp(String uri) {
        if (uri == null) return false;
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A placeholder that matches no real track.
     */
    public static AudioItem empty() {
        // Each call builds a new instance, so a caller may change it without affecting anyone
        // else.
        return new AudioItem("", "", "", Type.ASSET);
    }

    /**
     * Whether both are the same track: the same address, written with any letter case. Two nulls are the same.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        // normalizeUri turns a null uri into "", so a null uri and an empty or all-slash uri count
        // as the same track, and no null reaches equalsIgnoreCase.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * The uri without surrounding blanks or a trailing '/', so "http://host/a/ " and "http://host/a" compare equal. Null becomes "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) return "";
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Unlike isSame, this comparison is exact and case-sensitive, so the same uri with a
        // different title is a different item. hashCode hashes the same seven fields, so equal
        // items hash alike.
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(composer, other.composer)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, composer, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(composer);
        dest.writeString(year);
        // The type is written as its enum name, and createFromParcel reads the fields back in
        // exactly this order.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor's three reads take uri, title and description in write order. The
            // type starts as null and is set only after the remaining strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.composer = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a Type constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
