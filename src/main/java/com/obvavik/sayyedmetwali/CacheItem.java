/*
 * A mutable record for one cached track; the copy constructor duplicates all four fields, so a
 * copy can change without affecting its source.
 */
package com.obvavik.sayyedmetwali;

/**
 * One entry of the cache map: the name of the cached file inside the cache directory, the
 * entry's state, whether the file is downloaded, and the stored progress.
 */
public class CacheItem {

    /**
     * Playback states share this enum with download states, so one field covers both.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public String fileName;

    public CacheState state = CacheState.NONE;

    public boolean isDownloaded;

    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        fileName = other.fileName;
        state = other.state;
        isDownloaded = other.isDownloaded;
        progress = other.progress;
    }

    /**
     * An entry that names no file, is not downloaded and has state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
