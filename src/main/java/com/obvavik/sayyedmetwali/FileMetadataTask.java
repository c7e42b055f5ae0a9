/*
 * Extracts tags from an asset in the background with MediaMetadataRetriever and delivers them on
 * the main thread in one of three shapes, chosen by which constructor built the task.
 * doInBackground stores the parsed TrackInfo in a field that onPostExecute reads afterwards, and
 * both the retriever and the descriptor are freed whether or not parsing worked.
 */
package com.obvavik.sayyedmetwali;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given to execute() as its AssetFileDescriptor, which the
 * task closes. The tags arrive on the main thread through the listener the task was made with:
 * a TrackInfo, four strings, or (for a MetadataFetchTask.Listener) a PlaylistItemResult whose
 * song title holds them. Unreadable tags give null (four nulls for a MetadataGetter).
 */
public class FileMetadataTask extends MetadataLoader<AssetFileDescriptor> {
    private final TrackInfoCallback callback;
    private final MetadataGetter getter;
    private final MetadataFetchTask.Listener listener;
    private TrackInfo trackInfo;

    public FileMetadataTask(TrackInfoCallback callback) {
        this(callback, null, null);
    }

    public FileMetadataTask(MetadataGetter getter) {
        this(null, getter, null);
    }

    public FileMetadataTask(MetadataFetchTask.Listener listener) {
        this(null, null, listener);
    }

    /**
     * Each public constructor sets exactly one of the three outputs; onPostExecute checks them in
     * the order callback, getter, listener.
     */
    private FileMetadataTask(TrackInfoCallback callback, MetadataGetter getter,
            MetadataFetchTask.Listener listener) {
        this.callback = callback;
        this.getter = getter;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            // Assigned only when parsing completes; a RuntimeException from setDataSource or
            // TrackInfo.read leaves the field at its null default.
            trackInfo = TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // not a file the retriever can read: no tags
        } finally {
            try {
                // The retriever is released before the descriptor is closed; an IOException from
                // close is ignored.
                retriever.release();
                file.close();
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
                getter.onGetMetadata(trackInfo.title, trackInfo.album, trackInfo.artist,
                        trackInfo.year);
            } else {
                getter.onGetMetadata(null, null, null, null);
            }
        } else {
            listener.onMetadataLoaded(trackInfo != null ? trackInfo.toPlaylistItemResult() : null);
        }
    }
}
