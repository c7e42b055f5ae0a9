/*
 * Runs one tag read per task. doInBackground opens the source with MediaMetadataRetriever on a
 * worker thread and keeps the result in trackInfo. onPostExecute then hands it to whichever of the
 * three listener kinds the task was built with. Each public constructor sets exactly one of
 * callback, getter and listener, and they are checked in that order. Failures are swallowed in the
 * background step, so a failed read still reaches the listener as null.
 */
package com.obvavik.sayyedmetwali;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given to execute() as an http(s) URL or a file path. The tags
 * arrive on the main thread through the listener the task was made with: a TrackInfo, four
 * strings, or (for a MetadataFetchTask.Listener) a PlaylistItemResult whose song title holds them.
 * Unreadable tags give null (four nulls for a MetadataGetter).
 */
public class AudioInfoTask extends MetadataLoader<String> {
    private final TrackInfoCallback callback;
    private final MetadataGetter getter;
    private final MetadataFetchTask.Listener listener;
    /**
     * Written on the worker thread and read in onPostExecute. It stays null when the read fails.
     */
    private TrackInfo trackInfo;

    public AudioInfoTask(TrackInfoCallback callback) {
        this(callback, null, null);
    }

    public AudioInfoTask(MetadataGetter getter) {
        this(null, getter, null);
    }

    public AudioInfoTask(MetadataFetchTask.Listener listener) {
        this(null, null, listener);
    }

    private AudioInfoTask(TrackInfoCallback callback, MetadataGetter getter,
            MetadataFetchTask.Listener listener) {
        this.callback = callback;
        this.getter = getter;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        // Only the first argument is used; any extra ones are ignored.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path is opened here; a URL is fetched by the media framework.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The form taking a header map is used for network sources, with no headers added.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            trackInfo = TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // missing or not a file the retriever can read: no tags
        } finally {
            try {
                // The retriever is released on every path, failures included, to free its native
                // resources.
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        } else if (getter != null) {
            if (trackInfo != null) {
                // The arguments go in the order title, album, artist, year.
                getter.onGetMetadata(trackInfo.title, trackInfo.album, trackInfo.artist,
                        trackInfo.year);
            } else {
                getter.onGetMetadata(null, null, null, null);
            }
        } else {
            // This branch runs whenever neither callback nor getter is set. toPlaylistItemResult
            // is called only on a non-null trackInfo.
            listener.onMetadataLoaded(trackInfo != null ? trackInfo.toPlaylistItemResult() : null);
        }
    }
}
