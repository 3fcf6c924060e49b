/*
 * Value type for one playable track, whose type decides how it is reached: an asset path inside
 * the app, or a URL for a file or a live stream. Items travel between components as Parcelables.
 * AudioService matches tracks by normalized URL through isSameItem, while equals compares every
 * field.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset, a file at a URL or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, LIVE_STREAM;

        public boolean isLiveStream() { return this == LIVE_STREAM; }

        /**
         * The names used in the track types arrays: "asset", "stream", anything else is a file.
         */
        static Type fromName(String name) {
            // Comparing from the literal makes a null name fall through to FILE instead of
            // throwing.
            if ("asset".equalsIgnoreCase(name)) {
                return ASSET;
            }
            return "stream".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String fileUrl;
    /**
     * Defaults to FILE; the constructor overwrites it with whatever it is given, null included.
     */
    public Type type = Type.FILE;

    public AudioItem(String title, String description, String fileUrl, Type type) {
        this.title = title;
        this.description = description;
        this.fileUrl = fileUrl;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isAsset() { return type == Type.ASSET; }

    /** A file that is fetched over HTTP(S) can be downloaded to the cache. */
    public boolean isDownloadable() { return type == Type.FILE && isUrlShareable(); }

    /** Only an HTTP(S) address means something outside this app. */
    public boolean isUrlShareable() {
        return !isAsset() && fileUrl != null
                && (fileUrl.regionMatches(true, 0, "http://", 0, 7) || fileUrl.regionMatches(true, 0, "https://", 0, 8));
    }

    /** Example: " http://a.b/x.mp3/ " becomes "http://a.b/x.mp3". */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        // Every trailing slash is removed, not just one: "a//" becomes "a".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** Two items are the same track when their URLs match after normalizeUrl, ignoring case. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // The identity test also treats two nulls as the same item; otherwise both URLs must be
        // non-null.
        return a == b || (a != null && b != null && a.fileUrl != null && b.fileUrl != null
                && normalizeUrl(a.fileUrl).equalsIgnoreCase(normalizeUrl(b.fileUrl)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Objects.equals(album, other.album) && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year) && Objects.equals(fileUrl, other.fileUrl)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal items always hash alike.
        return Objects.hash(title, fileUrl, type);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel.
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(fileUrl);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so title and then description are read
            // before the fields below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, Type.FILE);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.fileUrl = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
