package com.obvavik.sayyedmetwali;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. CONTRACT SKELETON: bodies to be written.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;
    public String uri;
    public TrackType type;

    public enum TrackType {
        ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public boolean hasShareableUri() { return false; }

    public boolean isDownloadable() { return false; }

    public boolean isAsset() { return false; }

    public boolean isSameTrack(AudioItem other) { return false; }

    public static boolean areSame(AudioItem a, AudioItem b) { return false; }

    public static AudioItem empty() { return null; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) { return null; }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
