package com.obvavik.sayyedmetwali;

import android.content.Context;

import java.io.IOException;

/**
 * An ordered list of tracks with a current index and shuffle and repeat modes.
 * CONTRACT SKELETON: bodies to be written.
 */
public class Playlist {
    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistLoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String name;
    public String folder;
    public PlaylistShuffleMode shuffleMode;
    public PlaylistRepeatMode repeatMode;
    public AudioService.PlayerState playerState;
    // Copied by the playlist managers into a Builder when they expand a playlist.
    public String description, author, category, imageUrl;
    public String[] files, titles, descriptions, types;
    public String artist, year, album, artwork;
    public String baseUri, genre;

    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) { return false; }

    public static void checkInitialized() { }

    public int size() { return 0; }

    public boolean isSamePlaylist(Playlist other) { return false; }

    public boolean sharesOrderWith(Playlist other) { return false; }

    public boolean isEqualTo(Object other) { return false; }

    public void shuffle() { }

    public int getCurrentIndex() { return -1; }

    public void setCurrentIndex(int index) { }

    public AudioItem getItem(int index) { return null; }

    public AudioItem getCurrentItem() { return null; }

    public boolean isCurrentIndex(int index) { return false; }

    public boolean isValidIndex(int index) { return false; }

    public String getUri(int index) { return null; }

    public int indexOf(AudioItem item) { return -1; }

    public int indexOfUri(String uri) { return -1; }

    public void previous() { }

    public void advance(AdvanceReason reason) { }

    public static class Builder {
        public String name;
        public PlaylistLoadMode loadMode;
        public PlaylistShuffleMode shuffleMode;
        public PlaylistRepeatMode repeatMode;
        public String activityClassName;
        public String description, author, category, imageUrl;
        public String[] files, titles, descriptions, types;
        public String artist, year, album, artwork;
        public String baseUri, genre;

        public Builder(Context context) { }

        public Builder(String id, String name) { }

        public Builder addTracks(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) { return this; }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }

        public Playlist build() { return null; }

        public void cancel() { }

        public boolean isCancelled() { return false; }

        public boolean isPending() { return false; }

        public boolean isRunning() { return false; }
    }

    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state;
        public long timestamp;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) { }

        public void load(Context context, String filename) throws IOException { }

        public void save(Context context, String filename) throws IOException { }

        public Playlist getPlaylist(Context context) { return null; }

        public boolean isCancelled() { return false; }

        public boolean hasFailed() { return false; }

        public boolean isPending() { return false; }

        public boolean isRunning() { return false; }
    }
}
