/*
 * Holds the four tags read from a MediaMetadataRetriever and can turn them into a
 * PlaylistItemResult, so file tags and stream status reach the same display code.
 */
package com.obvavik.sayyedmetwali;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
public class TrackInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    TrackInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * The tags as a stream result for the screens that show both through one listener: the song
     * title is the tags that are set, joined like a stream title ("Artist - Title - Album - Year");
     * the stream counts stay 0.
     */
    PlaylistItemResult toPlaylistItemResult() {
        StringBuilder songTitle = new StringBuilder();
        // The order is artist, title, album, year. Null and empty tags are skipped along with
        // their separator, so artist "Singer" and title "Tone A" alone give "Singer - Tone A".
        for (String tag : new String[] {artist, title, album, year}) {
            if (tag != null && tag.length() > 0) {
                if (songTitle.length() > 0) {
                    songTitle.append(" - ");
                }
                songTitle.append(tag);
            }
        }
        // A new instance every time, so even all-empty tags never compare == to
        // PlaylistItemResult.empty(); status 0 reads as off air.
        return new PlaylistItemResult(0, 0, 0, 0, 0, 0, songTitle.toString());
    }
}
