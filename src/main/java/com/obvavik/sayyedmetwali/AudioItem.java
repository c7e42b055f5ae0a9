/*
 * A plain data holder for one playlist track that can be passed between components as a
 * Parcelable. Its type decides what the track allows: sharing, downloading, or treatment as an
 * asset. Comparisons use only uri, type and title, so the other tag fields never affect
 * isSameTrack or areSame. Each type has two spellings: the array value used by fromValue and the
 * constant name used in parcels.
 */
package com.obvavik.sayyedmetwali;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its kind comes from the screen's track types array (see
 * {@link TrackType}); for an asset the uri is the file name inside the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;
    public String uri;
    /**
     * Null when unset, as after the no-argument constructor. Every type check below then returns
     * false.
     */
    public TrackType type;

    /**
     * The kinds of entries a track types array holds, each by its value in the array.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** A remote audio file, which can be downloaded. */
        URL("url"),
        /** A live stream. */
        LIVE_STREAM("live"),
        /** A remote playlist file (.m3u or .pls); expanding the playlist replaces it by its entries. */
        PLAYLIST("playlist");

        /**
         * The spelling used in the track types array, such as "live". It is distinct from name(),
         * which is "LIVE_STREAM".
         */
        final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type of a value of the track types array; an unknown value throws
         * IllegalArgumentException.
         */
        static TrackType fromValue(String value) {
            // Example: fromValue("live") gives LIVE_STREAM, while "LIVE_STREAM" and null both
            // throw, since no value equals them.
            for (TrackType type : values()) {
                if (type.value.equals(value)) return type;
            }
            throw new IllegalArgumentException("Unknown track type: " + value);
        }
    }

    /**
     * Leaves every field null, type included.
     */
    AudioItem() {
    }

    /**
     * The tag fields (album, artist, year, genre) stay null.
     */
    AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * Reads must follow exactly the order writeToParcel writes. The type comes back through
     * valueOf on the constant name, and a null name gives a null type.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        genre = in.readString();
        uri = in.readString();
        String typeName = in.readString();
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    /** Remote files and live streams have a uri that can be shared. */
    public boolean hasShareableUri() {
        // A live stream is shareable but not downloadable; an asset is neither.
        return type == TrackType.URL || type == TrackType.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The same uri, type and title; null is no track. */
    public boolean isSameTrack(AudioItem other) {
        // Description and tags aren't compared, so two items that differ only in description count
        // as the same track.
        return other != null
                && equal(uri, other.uri)
                && type == other.type
                && equal(title, other.title);
    }

    /** Two nulls are the same; a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers both nulls and the same object. Example: areSame(null, empty()) is false,
        // and areSame(empty(), empty()) is true because all three compared fields are null.
        return a == b || (a != null && a.isSameTrack(b));
    }

    /** An item with no fields set, which is the same track as no real item. */
    public static AudioItem empty() {
        // Each call returns a new object, so two empty() results are never the same reference.
        return new AudioItem();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(uri);
        // The constant name, not the array value, is written, to match valueOf on read.
        dest.writeString(type != null ? type.name() : null);
    }

    /**
     * Parcel rebuilds AudioItem objects and arrays through this field.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
