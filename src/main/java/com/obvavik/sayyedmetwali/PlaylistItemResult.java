/*
 * Immutable value holding a stream server's listener counts, on-air flag, bitrate and current
 * song, built through the package-private constructor, for example by TrackInfo. One shared
 * instance, with all counts 0 and an empty title, stands for no status, so callers compare against
 * empty() by identity.
 */
package com.obvavik.sayyedmetwali;

/**
 * The status of a live stream's server, as its status page gives it. {@link #empty()} is the one
 * shared "no status" result, which the screens recognise with ==.
 */
public class PlaylistItemResult {
    /**
     * Built once; any result built elsewhere is a different object, even with the same values, and
     * so is never == empty().
     */
    private static final PlaylistItemResult EMPTY = new PlaylistItemResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the server has a source, i.e. the stream is on air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    PlaylistItemResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static PlaylistItemResult empty() {
        return EMPTY;
    }

    /** The song now playing; "" when none, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
